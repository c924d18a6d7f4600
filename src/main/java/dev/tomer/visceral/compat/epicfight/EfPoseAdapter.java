/*
 * Fits Epic Fight's armature to a mob's vanilla model and poses that model from Epic Fight's joint
 * matrices on every prepare-model event, so the vanilla-path hooks can show wounds, lost limbs and
 * lay-downs on Epic Fight-drawn bodies. `init` resolves the reflection handles and registers the
 * listeners. Each event then tilts the pose stack if the body is laid down and looks up or builds
 * the cached `Rig` for the model and entity type. It writes each matched part's local transform
 * from its joint and calls the hooks. Mesh parts whose vanilla part became hidden are hidden too,
 * and the model's saved state is restored. Per-entity maps keep the last model-space matrix, frame
 * and local pose for other code to read.
 */
package dev.tomer.visceral.compat.epicfight;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.chem.CarnivoreLean;
import dev.tomer.visceral.client.CarnivoreRender;
import dev.tomer.visceral.client.LostLimbs;
import dev.tomer.visceral.client.PoseHooks;
import dev.tomer.visceral.client.PoseRestore;
import dev.tomer.visceral.client.RenderState;
import dev.tomer.visceral.client.skeleton.ModelInfo;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.platform.Dims;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.size.BodySize;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Drives wounds, lost limbs and laid-down bodies on Epic Fight-animated mobs.
 *
 * <p>On Epic Fight's {@code PrepareModelEvent} the adapter reads each joint's
 * pose, writes the matched vanilla parts' local transforms from it, hands the
 * posed model to the vanilla-path hooks, hides the Epic Fight mesh parts whose
 * vanilla parts ended up hidden, and restores the model afterwards.</p>
 *
 * <p>Epic Fight is reached only through reflection. The first failure is
 * logged once and turns the adapter off for the session.</p>
 */
public final class EfPoseAdapter {
	/**
	 * Only static members are used; no instance is ever made.
	 */
	private EfPoseAdapter() {
	}

	/** Largest RMS error of the rest-origin fit that still counts as a match. */
	private static final float MAX_FIT_RMS = 0.15f;

	/** Largest RMS error at the anchor joints that still counts as a match. */
	private static final float MAX_ANCHOR_RMS = 0.06f;

	/**
	 * Set when setup fails or when any event throws; nothing shown clears it, so the adapter stays
	 * off until the game restarts. Volatile so the change is seen by every thread that reads it.
	 */
	private static volatile boolean off;

	/** Reflection handles into Epic Fight, resolved together in one load. */
	private record Api(
			Class<?> event,
			Method getMesh, Method getEntityPatch, Method getPoseStack, Method getOriginal,
			Method getArmature, Method getPoseMatrices, Method hasJoint, Method searchJointByName,
			Method getId, Method getToOrigin, Field[] elements, // OpenMatrix4f m00..m33 fields, column-major
			Method hasPart, Method getPart, Method setHidden
	) {
		/**
		 * Throws on the first missing class, method or field, so `api` is only ever assigned a
		 * complete set of handles.
		 */
		static Api load() throws ReflectiveOperationException {
			Class<?> event = Class.forName("yesman.epicfight.api.client.forgeevent.PrepareModelEvent");
			Class<?> entityPatch = Class.forName("yesman.epicfight.world.capabilities.entitypatch.EntityPatch");
			Class<?> livingPatch = Class.forName("yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch");
			Class<?> armature = Class.forName("yesman.epicfight.api.model.Armature");
			Class<?> joint = Class.forName("yesman.epicfight.api.animation.Joint");
			Class<?> matrix = Class.forName("yesman.epicfight.api.utils.math.OpenMatrix4f");
			Class<?> mesh = Class.forName("yesman.epicfight.api.client.model.StaticMesh");
			Class<?> meshPart = Class.forName("yesman.epicfight.api.client.model.MeshPart");
			// Index `c * 4 + r` holds field `m<c><r>`; for example `m12` lands at index 6. That
			// makes `elements` match the column-major layout `EfRigMath.fromElements` reads.
			Field[] elements = new Field[16];
			for (int c = 0; c < 4; c++) {
				for (int r = 0; r < 4; r++) {
					elements[c * 4 + r] = matrix.getField("m" + c + r);
				}
			}
			return new Api(
					event,
					event.getMethod("getMesh"), event.getMethod("getEntityPatch"), event.getMethod("getPoseStack"),
					entityPatch.getMethod("getOriginal"), livingPatch.getMethod("getArmature"),
					armature.getMethod("getPoseMatrices"), armature.getMethod("hasJoint", String.class),
					armature.getMethod("searchJointByName", String.class),
					joint.getMethod("getId"), joint.getMethod("getToOrigin"),
					elements,
					mesh.getMethod("hasPart", String.class), mesh.getMethod("getPart", String.class),
					meshPart.getMethod("setHidden", boolean.class));
		}
	}

	/** Per model and entity type: the map from vanilla model space to Epic
	 *  Fight armature space and its inverse, each matched part's joint id,
	 *  joint to-origin matrix and vanilla rest matrix, and the Epic Fight
	 *  mesh parts of each vanilla part, per mesh. */
	private record Rig(Matrix4f map, Matrix4f mapInv, Map<Object, Integer> joint,
					   Map<Object, Matrix4f> toOrigin, Map<Object, Matrix4f> rest,
					   Map<Object, Map<Object, List<Object>>> meshParts) {
	}

	/**
	 * Identity sentinel for a model and type that did not match; it is cached like a real rig, so
	 * a failed fit is not retried each frame.
	 */
	private static final Rig NONE = new Rig(new Matrix4f(), new Matrix4f(), new IdentityHashMap<>(),
			new IdentityHashMap<>(), new IdentityHashMap<>(), new WeakHashMap<>());

	/**
	 * Weak on the model info so a dropped model frees its rigs; the inner map is keyed by entity
	 * type identity, since one model can serve several types.
	 */
	private static final Map<ModelInfo, Map<EntityType<?>, Rig>> RIGS = new WeakHashMap<>();

	/**
	 * Stays null until `Api.load` succeeds, which keeps `onPrepareModel` a no-op.
	 */
	@Nullable
	private static Api api;

	/**
	 * When absent, the jaw draws into the client's main buffer source instead of the event's
	 * buffer.
	 */
	@Nullable
	private static Method eventBuffer;
	/**
	 * When absent, light comes from the render dispatcher for the entity at the current partial
	 * tick.
	 */
	@Nullable
	private static Method eventLight;

	/** Each entity's model-space matrix from its last adapted frame. */
	private static final Map<LivingEntity, Matrix4f> MODEL_SPACE = EntityKeys.weakMap();

	/** The model-space matrix for an entity, or {@code null}. */
	@Nullable
	public static Matrix4f modelSpace(LivingEntity entity) {
		return MODEL_SPACE.get(entity);
	}

	/** The render frame each entity was last posed on. */
	private static final Map<LivingEntity, Long> POSED = EntityKeys.weakMap();

	/** Whether the adapter posed this entity during the current frame. */
	public static boolean posedNow(LivingEntity entity) {
		// The stored frame must equal the current one exactly; an entry from any earlier frame
		// counts as not posed.
		Long f = POSED.get(entity);
		return f != null && f == RenderState.frame;
	}

	/** Per entity: the local matrix each matched part had on that entity's
	 *  last adapted frame. */
	private static final Map<LivingEntity, Map<Object, Matrix4f>> LAST_POSE = EntityKeys.weakMap();

	/** The part's local matrix from the entity's last adapted frame, or {@code null}. */
	@Nullable
	public static Matrix4f lastLocal(LivingEntity entity, Object part) {
		// Returns the live matrix kept in `LAST_POSE`; it is overwritten on the entity's next
		// adapted frame.
		Map<Object, Matrix4f> pose = LAST_POSE.get(entity);
		return pose == null ? null : pose.get(part);
	}

	/**
	 * The two setups are independent: a failed pose adapter still lets the player listener
	 * register, and the reverse also holds.
	 */
	public static void init() {
		try {
			api = Api.load();
			// Buffer and light getters are optional; fallbacks are used without them
			try {
				// If either getter is missing, both are cleared, so the jaw never mixes the
				// event's buffer with fallback light or the reverse.
				eventBuffer = api.event.getMethod("getBuffer");
				eventLight = api.event.getMethod("getPackedLight");
			} catch (ReflectiveOperationException e) {
				eventBuffer = null;
				eventLight = null;
			}
			// Lowest priority, so other listeners have already changed the event before the model
			// is posed.
			Platform.events().addRawListener(EventPriority.LOWEST, api.event, EfPoseAdapter::onPrepareModel);
			Visceral.LOGGER.info("Visceral: Epic Fight pose adapter enabled (wounds and lost limbs on Epic Fight-animated mobs)");
		} catch (Throwable t) {
			off = true;
			LogOnce.warn("Epic Fight pose adapter setup (off; Epic Fight mobs show wounds only once dead)", t);
		}
		try {
			listenForPlayers();
		} catch (Throwable t) {
			LogOnce.warn("Epic Fight player drawing (off; holding poses are not shown in its battle mode)", t);
		}
	}

	/** Stops Epic Fight drawing a player in its battle mode whenever
	 *  {@code PoseHooks.poseOnModel} has the player drawn on the vanilla
	 *  model instead. */
	private static void listenForPlayers() throws ReflectiveOperationException {
		// Resolved separately from `Api`, so the player event can be missing without affecting the
		// pose adapter.
		Class<?> event = Class.forName("yesman.epicfight.api.client.forgeevent.RenderEpicFightPlayerEvent");
		Method getPatch = event.getMethod("getPlayerPatch");
		Method setShouldRender = event.getMethod("setShouldRender", boolean.class);
		Method getOriginal = Class.forName("yesman.epicfight.world.capabilities.entitypatch.EntityPatch")
				.getMethod("getOriginal");
		// Failures here are only logged once; unlike the pose adapter, this listener is never
		// turned off.
		Platform.events().addRawListener(EventPriority.LOWEST, event, e -> {
			try {
				Object patch = getPatch.invoke(e);
				if (patch == null) {
					return;
				}
				Object original = getOriginal.invoke(patch);
				if (original instanceof Player player && PoseHooks.poseOnModel(player)) {
					// Cancels Epic Fight's own drawing so the player is not drawn twice.
					setShouldRender.invoke(e, false);
				}
			} catch (ReflectiveOperationException | RuntimeException t) {
				LogOnce.warn("Epic Fight player drawing", t);
			}
		});
	}

	/**
	 * Any throwable, including errors from the hooks, turns the adapter off for good rather than
	 * failing on every frame.
	 */
	private static void onPrepareModel(Object event) {
		if (off || api == null) {
			return;
		}
		try {
			prepare(api, event);
		} catch (Throwable t) {
			off = true;
			LogOnce.warn("Epic Fight pose adapter (now off; Epic Fight mobs show wounds only once dead)", t);
		}
	}

	/**
	 * The order matters. The lay-down tilt goes into the pose stack first, so the stack matrix
	 * read later already includes it. The lean goes into Epic Fight's joint poses before they are
	 * mapped, and the model state is restored only after the hooks and the jaw have used the posed
	 * parts.
	 */
	private static void prepare(Api api, Object event) throws ReflectiveOperationException {
		boolean ragdolls = VisceralConfig.CLIENT.ragdollsEnabled.get();
		Object patch = api.getEntityPatch.invoke(event);
		if (patch == null || !(api.getOriginal.invoke(patch) instanceof LivingEntity entity)) {
			return;
		}
		boolean devoured = entity instanceof Player eaten && CarnivoreRender.opens(eaten, RenderState.partialTick);
		double lean = entity instanceof Player ? CarnivoreLean.of(entity, RenderState.partialTick) : 0.0;
		boolean leans = lean > 1.0e-4;
		// Nothing to do unless ragdolls are on, or a player is being devoured or leaning.
		if (!ragdolls && !devoured && !leans) {
			return;
		}
		PoseStack ps = (PoseStack) api.getPoseStack.invoke(event);
		// The hook's crawl fall wins; only when it gives nothing does a player's armature pose
		// decide.
		float fall = ragdolls ? LostLimbs.crawlFall(entity) : 0f;
		if (ragdolls && fall <= 0f && entity instanceof Player player) {
			fall = playerCrawlFall(api, patch, player);
		}
		// Changes the top of Epic Fight's pose stack in place, so the mesh Epic Fight then draws
		// is tilted as well.
		if (fall > 0f && ps != null) {
			layDown(ps, entity, fall);
		}
		// Babies are never matched and are handed to the hooks as drawn by another mod.
		if (entity.isBaby()) {
			PoseHooks.drawnByOtherModUnmatched(entity);
			return;
		}
		// The local player in first person is left to Epic Fight
		Minecraft mc = Minecraft.getInstance();
		if (entity == mc.player && mc.options.getCameraType().isFirstPerson()) {
			return;
		}
		EntityRenderer<?> renderer = mc.getEntityRenderDispatcher().getRenderer(entity);
		if (!(renderer instanceof LivingEntityRenderer<?, ?> living) || living.getModel() == null) {
			return;
		}
		ModelInfo info = ModelInfo.of(living.getModel());
		Object armature = api.getArmature.invoke(patch);
		Object mesh = api.getMesh.invoke(event);
		// Read again after `layDown`, so `stack` and every model-space matrix built from it carry
		// the tilt.
		PoseStack epicStack = (PoseStack) api.getPoseStack.invoke(event);
		if (armature == null || mesh == null || epicStack == null) {
			return;
		}
		// Copied so later matrix work does not change Epic Fight's stack.
		Matrix4f stack = new Matrix4f(epicStack.last().pose());
		// The rig is built on the first event for this model and type and then reused.
		Rig rig = rig(api, info, entity.getType(), armature, stack);
		if (rig == NONE) {
			if (ragdolls) {
				// With ragdolls on, an unmatched body is still reported so the hooks can handle it
				// without a pose.
				PoseHooks.drawnByOtherModUnmatched(entity);
			}
			return;
		}
		// The live pose array from the armature; `leanJoints` writes into it, so Epic Fight draws
		// the lean too.
		Object[] poses = (Object[]) api.getPoseMatrices.invoke(armature);
		if (poses == null) {
			return;
		}
		// The lean is written into Epic Fight's joint poses before they are
		// mapped onto the vanilla parts
		if (leans && living.getModel() instanceof HumanoidModel<?> leaner) {
			try {
				leanJoints(api, armature, poses, rig, leaner, lean);
			} catch (ReflectiveOperationException | RuntimeException leanFault) {
				LogOnce.warn("the Carnivore's lean on Epic Fight's body", leanFault);
			}
		}
		// Saving first lets `restoreState` in the finally block undo every write, so the vanilla
		// renderer later sees its own untouched model.
		PoseRestore.saveOnce(info);
		Object saved = info.saveState();
		try {
			// Matched parts take their joint's pose; the others keep their
			// own local transform. Each part's model-space matrix is its
			// parent's times its local.
			Map<Object, Matrix4f> modelSpace = new IdentityHashMap<>();
			Matrix4f part = new Matrix4f();
			Matrix4f local = new Matrix4f();
			float[] scratch = new float[16];
			// Parents must come before children in `info.all`. Otherwise the parent's model-space
			// matrix is not yet stored, and the child is composed as if it were a root.
			for (Object p : info.all) {
				Object parent = info.parent.get(p);
				Matrix4f parentModel = parent == null ? null : modelSpace.get(parent);
				Integer id = rig.joint.get(p);
				// A part without a joint, or whose joint id falls outside the pose array or has no
				// pose, keeps its own local transform.
				if (id != null && id < poses.length && poses[id] != null) {
					read(api, poses[id], scratch);
					EfRigMath.fromElements(scratch, part);
					Matrix4f model = EfRigMath.partModel(rig.map, rig.mapInv, part, rig.toOrigin.get(p),
							rig.rest.get(p), new Matrix4f());
					// The joint's model-space matrix is divided by the parent's, so writing it as
					// the local transform reproduces the joint's pose under the parent.
					info.writeLocal(p, EfRigMath.localUnder(parentModel, model, local));
				}
				// Read back from the part itself, so composed matrices reflect whatever the model
				// actually stores, written or not.
				Matrix4f effectiveLocal = info.localMatrix(p, new Matrix4f());
				Matrix4f model = parentModel == null ? effectiveLocal : new Matrix4f(parentModel).mul(effectiveLocal);
				modelSpace.put(p, model);
			}
			// Matrices are reused per part and overwritten in place each frame, so callers of
			// `lastLocal` see live values.
			Map<Object, Matrix4f> kept = LAST_POSE.computeIfAbsent(entity, k -> new IdentityHashMap<>());
			for (Object p : rig.joint.keySet()) {
				info.localMatrix(p, kept.computeIfAbsent(p, k -> new Matrix4f()));
			}
			// Visibility before the hooks run, so parts they hide can be
			// hidden on Epic Fight's mesh too
			Map<Object, Boolean> wasShown = new IdentityHashMap<>();
			for (Object p : rig.joint.keySet()) {
				wasShown.put(p, info.isShown(p));
			}
			// Maps vanilla model space into the space of Epic Fight's pose stack, lay-down tilt
			// included.
			Matrix4f modelMatrix = new Matrix4f(stack).mul(rig.map);
			MODEL_SPACE.put(entity, modelMatrix);
			POSED.put(entity, RenderState.frame);
			// Cached per mesh inside the rig, so the name lookups run once per mesh.
			Map<Object, List<Object>> partsOnMesh = rig.meshParts.computeIfAbsent(mesh, k -> meshParts(api, info, mesh));
			if (ragdolls) {
				PoseHooks.onExternalPosed(entity, info, modelMatrix);
				for (Map.Entry<Object, Boolean> w : wasShown.entrySet()) {
					// Only parts the hooks newly hid are hidden on the mesh. Nothing here un-hides
					// a mesh part.
					if (w.getValue() && !info.isShown(w.getKey())) {
						for (Object meshPart : partsOnMesh.getOrDefault(w.getKey(), List.of())) {
							api.setHidden.invoke(meshPart, true);
						}
					}
				}
			}
			// The Carnivore jaw is drawn on the posed head; when it is drawn,
			// Epic Fight's own head and hat are hidden
			if (devoured && entity instanceof Player player
					&& living.getModel() instanceof HumanoidModel<?> humanoid
					&& modelSpace.get(humanoid.head) != null
					&& rig.joint.containsKey(humanoid.head) && info.isShown(humanoid.head)) {
				try {
					MultiBufferSource buffers = eventBuffer != null
							? (MultiBufferSource) eventBuffer.invoke(event) : null;
					if (buffers == null) {
						buffers = mc.renderBuffers().bufferSource();
					}
					int light = eventLight != null ? (int) eventLight.invoke(event)
							: mc.getEntityRenderDispatcher().getPackedLightCoords(entity, RenderState.partialTick);
					// Epic Fight's head and hat are hidden only when this call reports the jaw as
					// drawn.
					if (CarnivoreRender.epicFight(player, modelMatrix, modelSpace.get(humanoid.head),
							buffers, light, RenderState.partialTick)) {
						for (Object jawPart : new Object[] { humanoid.head, humanoid.hat }) {
							for (Object meshPart : partsOnMesh.getOrDefault(jawPart, List.of())) {
								api.setHidden.invoke(meshPart, true);
							}
						}
					}
				} catch (ReflectiveOperationException | RuntimeException jawFault) {
					LogOnce.warn("the Carnivore's jaw on Epic Fight's head", jawFault);
				}
			}
		} finally {
			info.restoreState(saved);
		}
	}

	/** Tilts the pose stack to lay the body down about its feet, by
	 *  {@code fall} from 0 (upright) to 1. */
	private static void layDown(PoseStack ps, LivingEntity entity, float fall) {
		// The body position is interpolated for the partial tick and made camera-relative, to
		// match the view matrix passed to `crawlTilt`.
		float pt = RenderState.partialTick;
		Vector3d cam = RenderState.cam;
		Vector3f bodyPos = new Vector3f(
				(float) (Mth.lerp(pt, entity.xo, entity.getX()) - cam.x),
				(float) (Mth.lerp(pt, entity.yo, entity.getY()) - cam.y),
				(float) (Mth.lerp(pt, entity.zo, entity.getZ()) - cam.z));
		float yBot = Mth.rotLerp(pt, entity.yBodyRotO, entity.yBodyRot);
		// Height scales with both the entity's own scale and its body size, so the pivot stays at
		// the feet of resized bodies.
		float bodyHeight = Dims.height(entity.getType().getDimensions()) * entity.getScale()
				* (float) BodySize.scale(entity);
		Matrix4f tilt = EfRigMath.crawlTilt(RenderState.view, bodyPos, yBot, bodyHeight, fall, new Matrix4f());
		// The normal matrix turns with the pose so lighting follows the body
		PoseStack.Pose pose = ps.last();
		// The tilt is multiplied on the left, so it applies after the stack's existing transform,
		// in the space the stack maps into.
		pose.pose().set(new Matrix4f(tilt).mul(pose.pose()));
		// Uses only the 3×3 rotation part of the tilt, as normals take no translation.
		pose.normal().set(new Matrix3f(tilt).mul(pose.normal()));
	}

	/** Frame time at which each player's lay-down started. */
	private static final java.util.Map<LivingEntity, Double> LAID = EntityKeys.weakMap();
	/** Seconds the lay-down takes to ease in. */
	private static final double LAY_SECONDS = 0.35;

	/** Lay-down amount for a crawling, not downed player drawn by Epic Fight
	 *  (not the local player in first person): starts once the chest reading
	 *  passes 0.75, holds while it stays above 0.45, and eases in over
	 *  {@link #LAY_SECONDS}. */
	private static float playerCrawlFall(Api api, Object ep, Player player) throws ReflectiveOperationException {
		Minecraft mc = Minecraft.getInstance();
		// Only a crawling, not downed player qualifies; the local player in first person is
		// excluded.
		boolean likely = Knockdowns.crawlingPlayer(player)
				&& !Knockdowns.isDowned(player)
				&& !(player == mc.player && mc.options.getCameraType().isFirstPerson());
		if (!likely) {
			LAID.remove(player);
			return 0f;
		}
		double up = chestUp(api, ep);
		Double since = LAID.get(player);
		// Two thresholds give hysteresis. With no entry, a reading of 0.6 does not start the
		// lay-down (0.6 is not above 0.75). Once laid, the same 0.6 keeps it (0.6 is above 0.45).
		boolean lay = since != null ? up > 0.45 : up > 0.75;
		if (!lay) {
			LAID.remove(player);
			return 0f;
		}
		double now = RenderState.frameTime;
		if (since == null) {
			since = now;
			LAID.put(player, since);
		}
		// Smoothstep over `LAY_SECONDS`. At 0.175 s, x = 0.5 gives 0.25 × 2 = 0.5; at 0.35 s and
		// after, it gives 1.
		double x = Math.max(0, Math.min(1, (now - since) / LAY_SECONDS));
		return (float) (x * x * (3 - 2 * x));
	}

	/** The absolute vertical share of the chest joint's second axis, or 1 when
	 *  it cannot be read. */
	private static double chestUp(Api api, Object ep) throws ReflectiveOperationException {
		// Each missing piece reads as 1, which counts as above both thresholds in
		// `playerCrawlFall`.
		Object armature = api.getArmature.invoke(ep);
		if (armature == null) {
			return 1.0;
		}
		Object chest = firstJoint(api, armature, List.of("Chest", "Torso"));
		Object[] poses = (Object[]) api.getPoseMatrices.invoke(armature);
		if (chest == null || poses == null) {
			return 1.0;
		}
		int id = (Integer) api.getId.invoke(chest);
		if (id < 0 || id >= poses.length || poses[id] == null) {
			return 1.0;
		}
		float[] m = new float[16];
		read(api, poses[id], m);
		// Indices 4 to 6 are the second column, the joint's Y axis, and index 5 is its vertical
		// part. An axis straight up reads 1; a level one reads 0; a near-zero axis reads 1.
		double len = Math.sqrt(m[4] * m[4] + m[5] * m[5] + m[6] * m[6]);
		return len < 1.0e-6 ? 1.0 : Math.abs(m[5]) / len;
	}

	/** Epic Fight joints the Carnivore lean turns; the legs keep their pose. */
	static final List<String> UPPER_JOINTS = List.of(
			"Torso", "Chest", "Head",
			"Shoulder_R", "Arm_R", "Elbow_R", "Hand_R", "Tool_R",
			"Shoulder_L", "Arm_L", "Elbow_L", "Hand_L", "Tool_L");

	/**
	 * Premultiplies each upper joint's pose by a lean rotation about the hips in armature space,
	 * writing the result into Epic Fight's live matrices.
	 */
	private static void leanJoints(Api api, Object armature, Object[] poses, Rig rig,
			HumanoidModel<?> humanoid, double lean) throws ReflectiveOperationException {
		// Pivot midway between the two legs' rest origins
		Matrix4f rightLeg = rig.rest.get(humanoid.rightLeg);
		// Rest matrices are the legs' bind matrices in vanilla model space. Without both legs no
		// pivot exists and nothing is leaned.
		Matrix4f leftLeg = rig.rest.get(humanoid.leftLeg);
		if (rightLeg == null || leftLeg == null) {
			return;
		}
		Vector3f hips = rightLeg.getTranslation(new Vector3f()).add(leftLeg.getTranslation(new Vector3f())).mul(0.5f);
		// The tilt is built in vanilla space about the hips and carried into armature space
		// through the rig's map and its inverse.
		Matrix4f tilt = EfRigMath.leanInArmature(rig.map, rig.mapInv, hips, lean, new Matrix4f());
		// Two names that resolve to the same joint id are turned only once, so no joint gets the
		// lean twice.
		Set<Integer> ids = new HashSet<>();
		float[] m = new float[16];
		Matrix4f joint = new Matrix4f();
		for (String name : UPPER_JOINTS) {
			if (!Boolean.TRUE.equals(api.hasJoint.invoke(armature, name))) {
				continue;
			}
			int id = (Integer) api.getId.invoke(api.searchJointByName.invoke(armature, name));
			if (id < 0 || id >= poses.length || poses[id] == null || !ids.add(id)) {
				continue;
			}
			read(api, poses[id], m);
			EfRigMath.fromElements(m, joint);
			// Left multiplication applies the lean after the joint's own pose, so every upper
			// joint turns about the same hip pivot.
			new Matrix4f(tilt).mul(joint).get(m);
			// Written back into the live matrix through its fields
			for (int i = 0; i < 16; i++) {
				api.elements[i].setFloat(poses[id], m[i]);
			}
		}
	}

	/**
	 * Copies the 16 fields in `elements` order, which is the column-major layout.
	 */
	private static void read(Api api, Object openMatrix, float[] out) throws IllegalAccessException {
		for (int i = 0; i < 16; i++) {
			out[i] = api.elements[i].getFloat(openMatrix);
		}
	}

	private static Rig rig(Api api, ModelInfo info, EntityType<?> type, Object armature, Matrix4f stack)
			throws ReflectiveOperationException {
		Map<EntityType<?>, Rig> byType = RIGS.computeIfAbsent(info, k -> new IdentityHashMap<>());
		Rig rig = byType.get(type);
		if (rig == null) {
			// A negative determinant means the stack mirrors the model
			rig = build(api, info, armature, new Matrix3f(stack).determinant() < 0f);
			byType.put(type, rig);
		}
		return rig;
	}

	/** Matches the model's parts to Epic Fight joints and fits the axis map
	 *  between their rest origins; {@link #NONE} when fewer than three parts
	 *  take part in the fit or the fit is too loose. */
	private static Rig build(Api api, ModelInfo info, Object armature, boolean mirrored)
			throws ReflectiveOperationException {
		// Every part's bind matrix composed to model space
		Map<Object, Matrix4f> bindSpace = new IdentityHashMap<>();
		// Like the posing loop, this composes each bind matrix under its parent's and relies on
		// parents appearing before children.
		for (Object p : info.all) {
			Object parent = info.parent.get(p);
			Matrix4f mat = info.bindLocal(p, new Matrix4f());
			bindSpace.put(p, parent == null ? mat : new Matrix4f(bindSpace.get(parent)).mul(mat));
		}
		Map<Object, Integer> joint = new IdentityHashMap<>();
		Map<Object, Matrix4f> toOrigin = new IdentityHashMap<>();
		List<Vector3f> vanillaOrigins = new ArrayList<>();
		List<Vector3f> efOrigins = new ArrayList<>();
		List<Boolean> anchors = new ArrayList<>();
		float[] scratch = new float[16];
		for (Object p : info.all) {
			EfBones.Bone bone = EfBones.forPart(info.nameOf(p));
			// A part whose name has no bone, or whose bone lists no joint the armature has, stays
			// unmatched and is never posed.
			Object j = bone == null ? null : firstJoint(api, armature, bone.joints());
			if (j == null) {
				continue;
			}
			joint.put(p, (Integer) api.getId.invoke(j));
			read(api, api.getToOrigin.invoke(j), scratch);
			Matrix4f origin = EfRigMath.fromElements(scratch, new Matrix4f());
			toOrigin.put(p, origin);
			// Bones whose role is `NONE` are still posed but add nothing to the fit; anchor bones
			// are flagged for the fit's separate anchor error.
			if (bone.role() != EfBones.Role.NONE) {
				// The part's origin in vanilla model space against the joint's
				// origin in armature space (the inverse of its to-origin)
				vanillaOrigins.add(bindSpace.get(p).getTranslation(new Vector3f()));
				// The to-origin matrix maps armature space into the joint's frame, so its
				// inverse's translation is the joint's origin in armature space.
				efOrigins.add(new Matrix4f(origin).invert().getTranslation(new Vector3f()));
				anchors.add(bone.role() == EfBones.Role.ANCHOR);
			}
		}
		// At least three points are required before any fit is tried; with fewer the rig is
		// `NONE`.
		EfRigMath.Fit fit = vanillaOrigins.size() >= 3
				? EfRigMath.fitAxisMap(vanillaOrigins, efOrigins, mirrored, anchors) : null;
		// Both the overall error and the error at the anchor joints must stay
		// within budget
		if (fit == null || fit.rms() > MAX_FIT_RMS || fit.anchorRms() > MAX_ANCHOR_RMS) {
			Visceral.LOGGER.debug("Visceral: Epic Fight armature not matched to {} (fit {})",
					info.model.getClass().getSimpleName(),
					fit == null ? "none" : fit.rms());
			return NONE;
		}
		Visceral.LOGGER.debug("Visceral: Epic Fight armature matched to {} (fit {})",
				info.model.getClass().getSimpleName(), fit.rms());
		// The rest map keeps every part's model-space bind matrix, not only matched parts'. The
		// per-mesh cache starts empty and fills on first use.
		return new Rig(fit.map(), new Matrix4f(fit.map()).invert(), joint, toOrigin, bindSpace, new WeakHashMap<>());
	}

	@Nullable
	private static Object firstJoint(Api api, Object armature, List<String> names)
			throws ReflectiveOperationException {
		// Names are tried in order, so the first listed name the armature has wins.
		for (String n : names) {
			if (Boolean.TRUE.equals(api.hasJoint.invoke(armature, n))) {
				return api.searchJointByName.invoke(armature, n);
			}
		}
		return null;
	}

	/** Each vanilla part's Epic Fight mesh parts, by the mesh names its bone
	 *  lists. */
	private static Map<Object, List<Object>> meshParts(Api api, ModelInfo info, Object mesh) {
		// Every part with a bone gets an entry, possibly an empty list, so visibility changes on
		// parts without mesh names hide nothing.
		Map<Object, List<Object>> out = new IdentityHashMap<>();
		for (Object p : info.all) {
			EfBones.Bone bone = EfBones.forPart(info.nameOf(p));
			if (bone == null) {
				continue;
			}
			List<Object> parts = new ArrayList<>();
			for (String name : bone.mesh()) {
				try {
					if (Boolean.TRUE.equals(api.hasPart.invoke(mesh, name))) {
						Object h = api.getPart.invoke(mesh, name);
						if (h != null) {
							parts.add(h);
						}
					}
				} catch (ReflectiveOperationException ex) {
					// This runs inside a `computeIfAbsent` lambda that cannot throw checked
					// exceptions. The wrapped failure reaches `onPrepareModel`, which turns the
					// adapter off.
					throw new IllegalStateException(ex);
				}
			}
			out.put(p, parts);
		}
		return out;
	}

}
