/*
 * Animates slime squash and turns slime corpses into voxel gel on the client. Living slimes keep a
 * spring wobble in a weak map: wobble and kick add speed to it, and applyScale steps it once per
 * normal render frame, scales the pose, and drops the entry once it settles. A rigid slime corpse
 * bounces with tuned restitution, and landed and squashOnDraw drive its squash spring. makeGel
 * swaps in a GelSlime lattice and makes the rigid body kinematic. From then on gelStep, gelCarry
 * and syncBox keep body and lattice together, while hits, blasts, crushes and bites carve voxel
 * owner ids and split off new pieces.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.chem.JawMath;
import dev.tomer.visceral.client.gore.BloodQuality;
import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.SlimeBody;
import dev.tomer.visceral.client.skeleton.ModelInfo;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.client.skeleton.PoseSnapshot;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.FallCrash;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.hit.ProjectileJolt;
import dev.tomer.visceral.hit.SlimeBurstMath;
import dev.tomer.visceral.hit.SlimeSplit;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.mixin.client.LivingEntityRendererAccessor;
import dev.tomer.visceral.mixin.client.SlimeOuterLayerAccessor;
import dev.tomer.visceral.net.RagdollImpactPacket;
import dev.tomer.visceral.physics.CollisionWorld;
import dev.tomer.visceral.physics.GelBox;
import dev.tomer.visceral.physics.GelCuts;
import dev.tomer.visceral.physics.GelLattice;
import dev.tomer.visceral.physics.GelVoxels;
import dev.tomer.visceral.physics.Pin;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.Rays;
import dev.tomer.visceral.size.CrushMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.SlimeOuterLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Slimes, living and dead: the wobble and squash drawn on the mob and on its corpse, and the voxel gel
 * form a slime corpse becomes, with its hits, cuts, bursts and bites.
 */
public final class Jelly {
	/**
	 * A wobble in progress.
	 *
	 * <p>{@code amount} is where it is in its curve, {@code speed} how fast it is moving there, and
	 * {@code time} the frame time it was last stepped at, or -1 before the first step.
	 */
	private static final class Wobble {
		/**
		 * Squash displacement, passed to SlimeSquash.step to advance and to SlimeSquash.scale to
		 * draw.
		 */
		double amount;
		double speed;
		/**
		 * The -1 marks a wobble that was never stepped, so its first applyScale uses a dt of 0 and
		 * only records the frame time.
		 */
		double time = -1;
	}

	// Weak, so an entity that goes away takes its wobble with it.
	private static final Map<LivingEntity, Wobble> WOBBLES = EntityKeys.weakMap();

	/** Models that already had the outer gel grafted on, so it happens once per model. */
	private static final Map<ModelInfo, Boolean> GRAFTED = new WeakHashMap<>();

	/**
	 * Holds only static state and methods, so it is never instantiated.
	 */
	private Jelly() {}

	/**
	 * Grafts the first part with cubes from a slime's outer layer model onto its pose model, under the
	 * first top-level part, as {@code "gel"}. Once per model; magma cubes are left alone.
	 */
	static void graftGel(final LivingEntity entity, final ModelInfo info) {
		// Only blob-shaped models of plain slimes get the graft. A magma cube or a non-blob model
		// returns before anything is recorded.
		if (!info.blob || !(entity instanceof Slime) || entity instanceof MagmaCube)
			return;
		// Keyed by model, not entity, so every slime that shares a ModelInfo is grafted by the
		// first one to reach here.
		if (GRAFTED.containsKey(info))
			return;
		if (info.topLevel.isEmpty())
			// No root to hang it on.
			return;

		// The model is marked before the renderer lookup, so a renderer without a usable outer
		// layer is not looked up again on every later call for the same model.
		GRAFTED.put(info, Boolean.TRUE);

		final EntityRenderer<?> real = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
		final PoseModel gel  = outerGel(real);
		// An outer model that maps to the same info as the one being posed would be grafted onto
		// itself, so it is skipped.
		if (gel == null || gel == info)
			// No outer layer on this renderer.
			return;

		// Only the first part that actually has cubes is grafted, as a child of topLevel.get(0).
		// Container parts with no cubes of their own are passed over.
		for (final Object part : gel.all)
			if (part instanceof ModelPart mp && !ModelInfo.cubes(mp).isEmpty()) {
				info.graft(info.topLevel.get(0), "gel", mp, true);
				return;
			}
	}

	/**
	 * The outer layer's model, or null if this renderer doesn't have one.
	 *
	 * <p>Read through the renderer and layer accessors; if they fail at runtime this gives null.
	 */
	@Nullable
	static PoseModel outerGel(final EntityRenderer<?> renderer) {
		if (!(renderer instanceof LivingEntityRenderer<?, ?> living))
			return null;

		try {
			// The cast through Object is needed because the renderer class does not declare the
			// accessor interface at compile time.
			for (final Object layer : ((LivingEntityRendererAccessor) (Object) living).visceral$layers())
				if (layer instanceof SlimeOuterLayer<?>)
					return ModelInfo.of(((SlimeOuterLayerAccessor) layer).visceral$model());
		} catch (final RuntimeException | LinkageError ignored) {
			// A missing or mismatched accessor shows up as a ClassCastException or a LinkageError.
			// Either way the renderer is treated as having no outer layer.
			return null;
		}

		return null;
	}

	/** Wobbles a hit entity like a slime, in proportion to the hit. */
	static void wobble(final LivingEntity entity, final double deltaV) {
		// The entry is created on the first hit. Hits that land before the spring settles add
		// their kicks together.
		final Wobble w = WOBBLES.computeIfAbsent(entity, e -> new Wobble());
		w.speed += SlimeSquash.hitKick(deltaV);
	}

	/** Kicks a slime's wobble directly. Zero and non-finite kicks are ignored. */
	static void kick(final LivingEntity entity, final double speed) {
		// A NaN or infinite kick would carry into every later step of the spring, so it is
		// rejected before any entry is made. A zero kick is rejected so no idle entry is created.
		if (speed == 0 || !Double.isFinite(speed))
			return;

		final Wobble w = WOBBLES.computeIfAbsent(entity, e -> new Wobble());
		w.speed += speed;
	}

	/** Steps a slime's wobble spring in real time and applies its squash to the pose. */
	public static void applyScale(final LivingEntity entity, final PoseStack poseStack) {
		// Only the normal render pass wobbles.
		if (RenderState.mode != RenderState.Mode.NORMAL)
			return;

		// Entries exist only after wobble or kick, and they are removed once settled, so most
		// frames return here.
		final Wobble w = WOBBLES.get(entity);
		if (w == null)
			return;

		final double now = RenderState.frameTime;
		// The step is capped at 0.1 s, so a stall does not fling the spring. For example, frame
		// times of 5.0 then 7.5 give 2.5, which is clamped to 0.1.
		final double dt = w.time < 0 ? 0 : Math.min(now - w.time, 0.1);
		w.time = now;

		// step returns the new amount and speed as a pair, in that order.
		final double[] s = SlimeSquash.step(w.amount, w.speed, dt);
		w.amount = s[0];
		w.speed = s[1];

		// A settled wobble is removed rather than zeroed, so the map only ever holds slimes that
		// are still moving.
		if (SlimeSquash.settled(w.amount, w.speed)) {
			WOBBLES.remove(entity);
			return;
		}

		final double[] scale = SlimeSquash.scale(w.amount);
		// scale[0] goes on both horizontal axes and scale[1] on the vertical one, so the slime
		// squashes and bulges evenly around its vertical axis.
		poseStack.scale((float) scale[0], (float) scale[1], (float) scale[0]);
	}

	// ------------------------------------------------------------------

	// A slime corpse settles like a slime: it bounces, and it squashes when it lands.

	/** Bounce and grip for a slime corpse's body. */
	static void tune(final RigidBody body) {
		body.restitution = 0.55;
		body.friction = 0.75;
	}

	/** Lands like a slime: squashes and wobbles, with goo and a squish on a hard enough landing. */
	static void landed(final Corpse c, final double now) {
		if (c.gel != null) {
			gelLanded(c, now);

			return;
		}

		final RigidBody b = c.mainBody();

		final double impact = b.maxImpact;
		if (impact < 1.5)
			return;

		// Size is the box's full height, floored at 0.25. A half extent of 0.05 gives 0.1, which
		// is raised to 0.25.
		final double size = Math.max(0.25, b.halfExtents.y * 2);
		// The squash kick applies on every landing of at least 1.5 impact. Only the goo and sound
		// below are throttled.
		c.squashSpeed += SlimeSquash.landingKick(impact, size);

		// Goo and sound fire at most once every 0.12 s per corpse, so rapid bounces do not stack
		// particles.
		if (now - c.lastGoo > 0.12) {
			c.lastGoo = now;
			// A knocked-down mob that is still alive reports a hard landing to the server.
			if (c.knockdown && c.entity.isAlive() && impact > 6)
				ClientNet.send(new RagdollImpactPacket(c.entity.getId(), BodyRegion.TORSO.ordinal(), (float) impact));

			// Goo and sound come from the body's impactPoint, the point of contact, rather than
			// its centre.
			gooAt(c.entity, b.impactPoint, impact, size);
			// Volume rises with impact and is capped. An impact of 7 gives 0.2 + 0.5 = 0.7, and 14
			// or more gives 0.9. Pitch is randomised between 0.9 and 1.15.
			Sounds.play(b.impactPoint, c.entity instanceof MagmaCube ? SoundEvents.MAGMA_CUBE_SQUISH_SMALL : SoundEvents.SLIME_SQUISH_SMALL, (float) Math.min(0.9, 0.2 + impact / 14), 0.9f + (float) (Math.random() * 0.25));
		}
	}

	/** Goo particles for the entity's kind: flames for a magma cube, slime for the rest. */
	public static void gooAt(final LivingEntity entity, final Vector3d at, final double impact, final double size) {
		gooAt(entity instanceof MagmaCube ? ParticleTypes.FLAME : ParticleTypes.ITEM_SLIME, at, impact, size);
	}

	/** A loose piece touching down: goo, and a small squish if asked for. */
	public static void pieceLanded(final ParticleOptions particle, final Vector3d at, final double impact, final double size, final boolean sound) {
		gooAt(particle, at, impact, size);
		if (sound)
			Sounds.play(at, particle == ParticleTypes.FLAME ? SoundEvents.MAGMA_CUBE_SQUISH_SMALL : SoundEvents.SLIME_SQUISH_SMALL, (float) Math.min(0.6, 0.1 + impact / 20), 1.2f + (float) (Math.random() * 0.3));
	}

	/** Sprays goo particles around a point, more for harder impacts and bigger bodies. */
	public static void gooAt(final ParticleOptions particle, final Vector3d at, final double impact, final double size) {
		final ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;

		// The particle count comes entirely from SlimeSquash.gooParticles, so a count of zero or
		// less sprays nothing.
		final int n = SlimeSquash.gooParticles(impact, size);
		for (int i = 0; i < n; i++) {
			// Spread over a disc around the point, drifting outwards and up.
			final double angle  = level.random.nextDouble() * Math.PI * 2;
			// The radius is at most half the size, so a size 1 body spreads goo within 0.5 of the
			// point. The goo starts 0.05 above it.
			final double radius = size * 0.5 * level.random.nextDouble();
			// Horizontal drift is 0.05 outward along the same angle, and vertical drift is 0.05 to
			// 0.1 upward.
			level.addParticle(particle, at.x + Math.cos(angle) * radius, at.y + 0.05, at.z + Math.sin(angle) * radius, Math.cos(angle) * 0.05, 0.05 + level.random.nextDouble() * 0.05, Math.sin(angle) * 0.05);
		}
	}

	/**
	 * Draws a corpse's squash: a scale about the bottom of its box, so it compresses onto what it lies on.
	 *
	 * <p>The spring is stepped here, in real time.
	 */
	static void squashOnDraw(final Corpse c, final PoseStack poseStack, final Quaterniond rot, final double now) {
		// This uses the same real-time stepping and 0.1 s cap as applyScale. squashTime below 0
		// means the squash has never been drawn.
		final double dt = c.squashTime < 0 ? 0 : Math.min(now - c.squashTime, 0.1);
		c.squashTime = now;

		final double[] s = SlimeSquash.step(c.squash, c.squashSpeed, dt);
		c.squash = s[0];
		c.squashSpeed = s[1];

		// At rest the spring is snapped to exactly zero and the corpse is drawn unscaled. Later
		// draws keep stepping from that zero state.
		if (SlimeSquash.settled(c.squash, c.squashSpeed)) {
			c.squash = 0;
			c.squashSpeed = 0;
			return;
		}

		final double[] scale = SlimeSquash.scale(c.squash);
		// The half height is measured along world vertical under the body's rotation, so a corpse
		// lying on its side pivots about its lowest extent.
		final float half = (float) SlimeSquash.halfHeight(rot, c.mainBody().halfExtents);
		// Translating down, scaling, then translating back pivots the scale on the bottom. With
		// half 0.5 and a vertical scale of 0.8, the bottom stays at -0.5 and the top moves from
		// 0.5 to 0.3.
		poseStack.translate(0, -half, 0);
		poseStack.scale((float) scale[0], (float) scale[1], (float) scale[0]);
		poseStack.translate(0, half, 0);
	}

	// ------------------------------------------------------------------
	// The gel form. The corpse's rigid body is kinematic and follows the lattice.

	/**
	 * Turns a slime corpse into a gel lattice. A living slime's lattice is taken over as it is when no
	 * wounds are pending; otherwise one is built from the slime's resting pose, reusing the living
	 * lattice's state when the shapes match, or else placed and moving with the body.
	 *
	 * @return whether the corpse became gel
	 */
	static boolean makeGel(final Corpse c, final double now) {
		// Knocked-down, preview, invalid or already-gel corpses never convert.
		if (c.gel != null || c.knockdown || c.preview || c.invalid)
			return false;
		if (!(c.entity instanceof final Slime slime))
			return false;

		// Whatever lattice the living slime had, if any. It is used below either whole or only for
		// its state.
		final GelSlime living = LivingGels.take(slime);
		// Pending wounds would leave the living lattice out of step with the corpse, so in that
		// case only its state is reused.
		if (living != null && !VoxelDamage.woundsPending(slime)) {
			VoxelDamage.dropCarved(slime);
			// The hurt overlay is cleared so the corpse does not keep the living slime's tint.
			living.overlay = OverlayTexture.NO_OVERLAY;
			c.gel = living;

			final RigidBody kb = c.mainBody();
			// Kinematic means the lattice moves the body from here on. The same three steps close
			// every successful path.
			kb.kinematic = true;
			syncBox(c, true);
			kb.snapshotForRender();

			return true;
		}

		// Without a blob-shaped resting pose there is no grid to build, and the corpse stays a
		// rigid body.
		final PoseSnapshot pose = SlimeSac.restingPose(slime, now);
		if (pose == null || !pose.info.blob)
			return false;
		final int resolution = SlimeSacs.resolution(slime);
		// The seed is keyed to the slime's UUID and feeds the body build, the GelSlime and later
		// bursts through sh.seed.
		final long seed = SlimeSplit.seed(slime.getUUID());
		final SlimeBody body = VoxelDamage.slimeBody(slime, pose, resolution, SlimeSacs.tile(resolution), seed, now, false);
		if (body == null)
			return false;

		// Same grid as the living lattice: carry its state over onto the new body.
		if (living != null && living.shape.body.nx == body.nx && living.shape.body.ny == body.ny && living.shape.body.nz == body.nz) {
			// Takes the living lattice's mass and soften along with its state, instead of the
			// rigid body's mass.
			final GelSlime from = GelSlime.living(body, MobTextures.of(slime), c.gore, slime instanceof MagmaCube, seed, slime.getBbWidth(), living.gel.totalMass(), GelCuts.cellsAcross(slime.getBbWidth()) + 1, living.soften, GelSlime.fromLattice(living.gel), now);
			// A null result falls through to the fresh build below, which starts from the rigid
			// body's motion instead.
			if (from != null) {
				c.gel = from;

				final RigidBody kb = c.mainBody();
				kb.kinematic = true;
				syncBox(c, true);
				kb.snapshotForRender();

				return true;
			}
		}

		// These are copies, so the lambda sees a fixed snapshot of the body for the whole build.
		final RigidBody b = c.mainBody();
		final Vector3d    at  = new Vector3d(b.pos);
		final Quaterniond rot = new Quaterniond(b.rot);
		final Vector3d vel = new Vector3d(b.vel);
		final Vector3d spin  = new Vector3d(b.angVel);
		// Node coordinates are measured from the slime's feet, and the body's position is its
		// centre, so y is shifted down by half the height.
		final double half = slime.getBbHeight() * 0.5;
		final Vector3d   r = new Vector3d(), w = new Vector3d();
		// Each node starts where the body carries it, with the body's velocity at that point.
		final GelSlime g = GelSlime.of(body, MobTextures.of(slime), c.gore, slime instanceof MagmaCube, seed, slime.getBbWidth(), b.mass, false, (x, y, z, out) -> {
			rot.transform(r.set(x, y - half, z));
			spin.cross(r, w);

			out[0] = at.x + r.x;
			out[1] = at.y + r.y;
			out[2] = at.z + r.z;

			out[3] = vel.x + w.x;
			out[4] = vel.y + w.y;
			out[5] = vel.z + w.z;
		}, now);

		// On failure c.gel is left null and the body stays dynamic, so the corpse carries on as a
		// rigid body.
		if (g == null)
			return false;

		c.gel = g;
		b.kinematic = true;
		syncBox(c, true);
		b.snapshotForRender();

		return true;
	}

	/** The box goes where the lattice is. */
	static void syncBox(final Corpse c, final boolean refit) {
		// Requires c.gel to be set. Every caller reaches here only on the gel path.
		final GelSlime g = c.gel;

		final RigidBody b = c.mainBody();
		if (refit) {
			// The shape changed, so the box takes its new size and mass.
			b.halfExtents.set(g.boxHalf);
			b.refit(g.gel.totalMass());
		}
		GelBox.sync(b, g.gel, g.boxPlace(new Vector3d()), g.boxVel);
	}

	/** Carries the lattice along with whatever moved the body, and wakes the ragdoll if it did. */
	static void gelCarry(final Corpse c) {
		final GelSlime g = c.gel;
		// carry reports whether the body had moved the lattice. Only then does the ragdoll need
		// waking.
		if (g != null && GelBox.carry(c.mainBody(), g.boxVel, g.gel))
			c.ragdoll.wake();
	}

	/** Steps the lattice, with the body's pins pulling on their nearest nodes, and moves the box to follow. */
	static void gelStep(final Corpse c, final CollisionWorld world, final double dt, final double gravity) {
		final GelSlime g = c.gel;

		final RigidBody b = c.mainBody();

		// A pin keeps the node it first picked for as long as the pin exists.
		g.pinNodes.keySet().retainAll(c.ragdoll.pins);
		for (final Pin p : c.ragdoll.pins) {
			// Broken pins and pins on other bodies of the ragdoll are ignored. The lattice only
			// answers to the main body.
			if (p.broken || p.body != b)
				continue;

			final Vector3d end = p.end(new Vector3d());
			// The node is picked once, nearest the pin's end at that moment. Later steps reuse it
			// even if another node comes closer.
			final int node = g.pinNodes.computeIfAbsent(p, k -> g.gel.nearest(end.x, end.y, end.z));
			// Compliance is floored at 1e-7, so a pin with zero compliance still passes a positive
			// value.
			g.gel.pull(node, p.world.x, p.world.y, p.world.z, Math.max(p.compliance, 1e-7));
		}

		g.step(dt, gravity, world);
		// No refit here, because stepping moves nodes but not the voxel shape.
		syncBox(c, false);

		// An awake lattice keeps the ragdoll awake, so the corpse keeps ticking until the gel
		// sleeps.
		if (!g.gel.sleeping)
			c.ragdoll.wake();
	}

	/** Lands like a blob: bursts if it hit hard enough, otherwise goos and squishes. */
	private static void gelLanded(final Corpse c, final double now) {
		final GelSlime g = c.gel;

		final double impact = g.gel.maxImpact;
		// maxImpact is cleared as soon as it is read, so one landing is only handled once.
		g.gel.maxImpact = 0;

		if (impact < 1.5)
			return;

		// Where it struck, not where the centre is.
		final Vector3d where = new Vector3d(g.gel.impactPoint);
		final double   fall = VisceralConfig.setting(VisceralConfig.COMMON.slimeBurstFall);

		// The landing speed after falling that far.
		final double hardest = fall > 0 ? Math.sqrt(64.0 * fall) : Double.MAX_VALUE;
		// The threshold is the larger of burstForce and the fall speed. If gelBurst refuses, for
		// instance with too many loose pieces, the landing falls through to goo and a squish.
		if (GelCuts.bursts(impact, Math.max(burstForce(), hardest), c.gibsAllowed()) && gelBurst(c, where, new Vector3d(0, 1, 0), impact, now))
			return;

		// Uses the same 0.12 s throttle as the rigid landing, shared through c.lastGoo.
		if (now - c.lastGoo > 0.12) {
			c.lastGoo = now;
			gooAt(c.entity, where, impact, g.size());
			Sounds.play(where, c.entity instanceof MagmaCube ? SoundEvents.MAGMA_CUBE_SQUISH_SMALL : SoundEvents.SLIME_SQUISH_SMALL, (float) Math.min(0.9, 0.2 + impact / 14), 0.9f + (float) (Math.random() * 0.25));
		}
	}

	/** The force that bursts a body, or 0 when bursting is off. */
	private static double burstForce() {
		final VisceralConfig.Common cfg = VisceralConfig.COMMON;

		return VisceralConfig.setting(cfg.slimeBurst)
		       ? VisceralConfig.setting(cfg.slimeBurstForce)
		       : 0;
	}

	/**
	 * A hit on jelly: pushes the lattice, and depending on the hit bursts, flattens, cuts or carves it.
	 *
	 * @return always true; the gel form handles every hit
	 */
	static boolean gelHit(final Corpse c, final HitInfo hit, final Vector3d point, final Vector3d dir, final double deltaV, final boolean killing, final double now) {
		final GelSlime   g   = c.gel;
		final GelLattice gel = g.gel;

		final HitKind kind = hit.kind();
		// Mass and size are read before any change, so every impulse below scales with the body as
		// it was hit.
		final double  mass = gel.totalMass();
		final double  size = g.size();
		final boolean gibs = c.gibsAllowed();

		// How hard the blow is, for the burst checks.
		final double force = SlimeBurstMath.blowForce(kind, hit.damage());
		// Top centre of the lattice's bounds.
		final double[] b = gel.bounds();
		// bounds holds min x, y, z then max x, y, z, the same order the AABB in gelTick takes.
		final Vector3d top = new Vector3d((b[0] + b[3]) / 2, b[4], (b[2] + b[5]) / 2);

		switch (kind) {
			case PUSH -> {
				// A shove moves the whole mass, not a point.
				gel.addVelocity(dir.x * deltaV * 0.9, dir.y * deltaV * 0.9, dir.z * deltaV * 0.9);
			}
			case FALL -> {
				// A killing fall lifts it a little and sends it down at the landing speed.
				if (killing) {
					// A nonzero projectileSpeed is taken as the fall speed and turned back into a
					// height. Otherwise the height is damage + 3. A height of 10 gives a speed of
					// about 25.3, and speeds are capped at 40.
					final double height = hit.projectileSpeed() > 0 ? FallCrash.gameHeight(hit.projectileSpeed()) : (hit.damage() + 3.0);
					final double speed  = Math.min(Math.sqrt(64.0 * height), 40);

					// The lift is 0.12 + 0.02·speed, capped at 0.6. At 25.3 that is 0.626, so it
					// becomes 0.6.
					final double lift = Math.min(0.6, 0.12 + speed * 0.02);
					for (int i = 0; i < gel.n; i++) {
						gel.y[i] += lift;
						// sy is raised along with y, so the two stay the same distance apart.
						gel.sy[i] += lift;
						gel.vy[i] = -speed;
					}
					gel.wake(); // a resting lattice may be asleep
				}
			}
			case CRUSH -> {
				// Pressed from above: it bursts if the crush mark (or the blow) says so, otherwise it is
				// pushed down from the top.
				final CrushMarks.Mark mark = CrushMarks.of(c.entity.getId(), now);
				// A crush mark decides by its tier. Without a mark, the blow's force is compared
				// to burstForce.
				final boolean bursts = mark != null ? CrushMath.obliterates(mark.tier(), true, gibs) : GelCuts.bursts(force, burstForce(), gibs);

				// When the burst is refused, the crush falls through to a downward push instead.
				if (bursts && gelBurst(c, top, new Vector3d(0, -1, 0), Math.max(force, burstForce()), now))
					return true;

				// The downward impulse is mass times a speed capped at 30. Without a mark the
				// speed is at least 4.
				final double pin = mark != null ? CrushMath.pinSpeed(mark.squeeze()) : Math.max(4.0, deltaV);
				gel.push(top.x, top.y, top.z, 0, -mass * Math.min(pin, 30), 0, size);

				if (RagdollManager.get().goreAllowed())
					GoreEffects.burst(new Vec3(top.x, b[1] + 0.1, top.z), c.gore, (int) (6 + size * 10), 0.15 + size * 0.05);

				Sounds.play(top, c.entity instanceof MagmaCube ? SoundEvents.MAGMA_CUBE_SQUISH : SoundEvents.SLIME_SQUISH, 0.8f, 0.7f);
			}
			case EXPLOSION -> {
				if (GelCuts.bursts(force, burstForce(), gibs) && gelBurst(c, point, dir, force, now))
					return true;

				// Besides the blast push, an upward 0.5·mass lifts the jelly off the ground.
				gel.push(point.x, point.y, point.z, dir.x * deltaV * mass * 0.8, dir.y * deltaV * mass * 0.8 + mass * 0.5, dir.z * deltaV * mass * 0.8, size);
				if (RagdollManager.get().goreAllowed())
					gelWound(c, hit, point, dir, deltaV, gibs, now);
			}
			default -> {
				// Projectiles push less than melee, and a killing blow more.
				final boolean shot = ProjectileJolt.applies(kind);

				// Shots scale by 0.2 and melee by 0.55, and killing blows by another 1.3. deltaV 5
				// on mass 2 gives 7.15 for a killing melee blow and 2 for a plain shot.
				final double j = deltaV * mass * (shot ? 0.2 : 0.55) * (killing ? 1.3 : 1.0);
				gel.push(point.x, point.y, point.z, dir.x * j, dir.y * j, dir.z * j, Math.max(0.2, size * 0.45));

				// With gore off, the jelly is only pushed, never wounded.
				if (!RagdollManager.get().goreAllowed())
					return true;
				if (!hit.burning())
					// Burning hits don't spray.
					GoreEffects.hitSpray(new Vec3(point.x, point.y, point.z), new Vec3(dir.x, dir.y, dir.z), c.gore, hit, deltaV, RagdollManager.isGunHit(hit), 0.5);
				WoundSounds.play(point, hit, deltaV, c.gore);
				gelWound(c, hit, point, dir, deltaV, gibs, now);
			}
		}

		return true;
	}

	/**
	 * Wounds the jelly. A blade that cuts through parts it in two; anything else carves a hole with
	 * {@link #woundOut}, and whatever that cuts loose flies off as its own piece, or is dropped without
	 * gibs.
	 */
	private static void gelWound(final Corpse c, final HitInfo hit, final Vector3d point, final Vector3d dir, final double deltaV, final boolean gibs, final double now) {
		final GelSlime       g  = c.gel;
		final GelSlime.Shape sh = g.shape;

		final SlimeBody sb   = sh.body;
		final double    size = g.size();

		final WeaponType weapon = hit.weapon();
		// Only melee blades or chops can sever. A blade thrown or fired counts as a pierce in
		// woundOut.
		final boolean    blade  = hit.kind() == HitKind.MELEE && (weapon == WeaponType.BLADE || weapon == WeaponType.CHOP);

		// The seed mixes the hit seed, the entity id and nextId. Since nextId grows with every
		// split, successive wounds on one corpse differ.
		final Random random = new Random(CorpseHits.seed() * 31 + c.entity.getId() * 7L + sh.nextId);
		final Vector3d p = g.toVoxels(point, new Vector3d());
		final Vector3d d = g.wayInVoxels(dir, new Vector3d()).normalize();
		// The cut plane is tilted at random by up to ±0.35 around the blade normal.
		final Vector3d n = GelCuts.bladeNormal(dir.x, dir.y, dir.z, (random.nextDouble() - 0.5) * 0.7);

		final Vector3d nv = g.wayInVoxels(n, new Vector3d()).normalize();

		// A cut that goes all the way across severs.
		if (blade && GelCuts.cutsThrough(true, hit.damage(), gibs)) {
			final List<Integer> ids = GelVoxels.cut(sh.owner, sb.nx, sb.ny, sb.nz, g.id,
					new double[]{p.x, p.y, p.z}, new double[]{nv.x, nv.y, nv.z}, sh.nextId);

			if (!ids.isEmpty()) {
				// nextId moves past every id in use. Ids [7, 9] with nextId 5 give 10.
				sh.nextId = Math.max(sh.nextId, Collections.max(ids) + 1);

				final List<GelSlime> pieces = g.partWith(ids, now);
				// The pieces part along the cut's normal, each to its own side of it.
				final double apart = 0.6 + Math.min(1.5, deltaV * 0.08);
				for (final GelSlime piece : pieces) {
					// A piece whose centre lies exactly on the plane gets side 0, and only the
					// forward and upward drift.
					final double side = Math.signum(new Vector3d(piece.gel.centre).sub(point).dot(n));
					piece.gel.addVelocity(n.x * side * apart + dir.x * 0.3, n.y * side * apart + 0.4, n.z * side * apart + dir.z * 0.3);
				}

				// What's left moves off to its own side, more gently.
				final double side = Math.signum(new Vector3d(g.gel.centre).sub(point).dot(n));
				// The remainder drifts sideways at half speed and gets no lift.
				g.gel.addVelocity(n.x * side * apart * 0.5, 0, n.z * side * apart * 0.5);

				GelSlimes.add(pieces, now);
				// Node indices change with the lattice, so each pin picks its node again on the
				// next step.
				g.pinNodes.clear();
				syncBox(c, true);

				GoreEffects.burst(new Vec3(point.x, point.y, point.z), c.gore, (int) (8 + size * 12), 0.12 + size * 0.05);
				Sounds.play(point, c.entity instanceof MagmaCube ? SoundEvents.MAGMA_CUBE_SQUISH : SoundEvents.SLIME_SQUISH, 0.7f, 0.8f + random.nextFloat() * 0.2f);

				return;
			}
		}

		// woundOut changes only the owner grid. The lattice itself is rebuilt or split below.
		if (woundOut(g, hit, p, d, nv, deltaV) == 0)
			return;

		// Split by connectivity: whatever the wound cut loose is no longer part of this body.
		final List<Integer> off = GelVoxels.split(sh.owner, sb.nx, sb.ny, sb.nz, g.id, sh.nextId);

		if (!off.isEmpty()) {
			sh.nextId = Math.max(sh.nextId, Collections.max(off) + 1);
			if (gibs) {
				// Loose pieces become bodies of their own.
				GelSlimes.add(g.partWith(off, now), now);
			} else {
				// Without gibs, loose voxels are simply dropped.
				for (int i = 0; i < sh.owner.length; i++)
					if (off.contains(sh.owner[i]))
						sh.owner[i] = -1;

				g.rebuild();
			}
		} else
			// Nothing came loose; rebuild around the hole.
			g.rebuild();

		g.pinNodes.clear();

		// A wound that removes every voxel hides the corpse instead of leaving an empty lattice.
		if (sh.count(g.id) == 0) {
			// Nothing left of it.
			c.invalid = true;
			RagdollManager.get().hideBurst(c.entity, now);

			return;
		}

		syncBox(c, true);
	}

	/** Carves the wound's shape, and returns how many voxels came out. */
	static int woundOut(final GelSlime g, final HitInfo hit, final Vector3d p, final Vector3d d, final Vector3d nv, final double deltaV) {
		final GelSlime.Shape sh = g.shape;

		final SlimeBody sb   = sh.body;
		// Lengths in metres are divided by the voxel size v to get cells.
		final double    v    = g.gel.voxel;
		final double    size = g.size();

		final WeaponType weapon = hit.weapon();
		final boolean    blade  = hit.kind() == HitKind.MELEE && (weapon == WeaponType.BLADE || weapon == WeaponType.CHOP);
		// Projectiles and hitscan count as piercing whatever the weapon, and a PIERCE weapon does
		// too in melee.
		final boolean    pierce = hit.kind() == HitKind.PROJECTILE || hit.kind() == HitKind.HITSCAN || weapon == WeaponType.PIERCE;

		// Damage is floored at 1, so a zero-damage hit still makes a small wound.
		final double dmg = Math.max(1, hit.damage());

		// Cells here, because that is the lattice's unit.
		double   radius;
		double[] a, e;

		if (blade) {
			// A slit across the hit, not a bore.
			final double depth = Math.min(size * 0.45, 0.05 + dmg * 0.025) / v;
			// u is perpendicular to both the cut normal and the way in, so the slit lies in the
			// cut plane across the stroke.
			final Vector3d u   = new Vector3d(nv).cross(d).normalize().mul(Math.min(size * 0.35, 0.1 + dmg * 0.03) / v);

			final Vector3d mid = new Vector3d(p).fma(depth * 0.5, d);
			radius = Math.max(0.9, depth * 0.5);
			a = new double[]{mid.x - u.x, mid.y - u.y, mid.z - u.z};
			e = new double[]{mid.x + u.x, mid.y + u.y, mid.z + u.z};
		} else if (pierce) {
			// A bore along the shot, with a radius of at least 3.5 cm.
			final double depth = Math.min(size * 1.2, 0.1 + dmg * 0.05) / v;

			// With v 0.0625 the 3.5 cm works out to 0.56 cells, so the floor of 0.8 cells applies.
			radius = Math.max(0.8, 0.035 / v);
			a = new double[]{p.x - d.x, p.y - d.y, p.z - d.z};
			e = new double[]{p.x + d.x * depth, p.y + d.y * depth, p.z + d.z * depth};
		} else {
			// A round dent just inside the hit point.
			final double r = Math.min(size * 0.35, 0.05 + dmg * 0.015 + deltaV * 0.004) / v;

			radius = Math.max(1.0, r);

			a = new double[]{p.x + d.x * r * 0.3, p.y + d.y * r * 0.3, p.z + d.z * r * 0.3};
			// Using the same point for both ends makes the capsule a sphere.
			e = a;
		}

		return GelVoxels.carve(sh.owner, sb.nx, sb.ny, sb.nz, g.id, a, e, radius);
	}

	/**
	 * Bursts the whole body into flying chunks and hides the corpse.
	 *
	 * <p>Only with gibs allowed and no more than 40 loose pieces already about; returns whether it burst.
	 */
	static boolean gelBurst(final Corpse c, final Vector3d at, final Vector3d way, final double force, final double now) {
		final GelSlime g = c.gel;
		// Nothing changes when refused. The caller then falls back to its ordinary response.
		if (g == null || !c.gibsAllowed() || GelSlimes.loose() > 40)
			return false;

		final GelSlime.Shape sh = g.shape;

		final SlimeBody sb   = sh.body;
		final double    size = g.size();

		// A nonzero hit seed makes the burst follow the hit. Otherwise the body's own seed is
		// used.
		final long seed = CorpseHits.seed() != 0
		                  ? CorpseHits.seed() * 31 + c.entity.getId()
		                  : sh.seed + sh.nextId;

		final int        chunks = GelCuts.chunks(size, BloodQuality.details());
		final List<Integer> ids = GelVoxels.burst(sh.owner, sb.nx, sb.ny, sb.nz, g.id, chunks, seed, sh.nextId);
		if (!ids.isEmpty())
			sh.nextId = Math.max(sh.nextId, Collections.max(ids) + 1);

		// The list is copied so the remainder can be added to it.
		final List<GelSlime> pieces = new ArrayList<>(g.partWith(ids, now));

		// What's left of the body flies too.
		if (sh.count(g.id) > 0)
			pieces.add(g);

		final Random random = new Random(seed);

		// Every piece flies out from the burst point, leaning along the blow and upwards.
		final double speed = Math.min(14, 3 + force * 0.3) * Math.sqrt(Math.max(0.3, Math.min(2, size)));
		for (final GelSlime piece : pieces) {
			final Vector3d out = new Vector3d(piece.gel.centre).sub(at);
			// A piece centred on the burst point gets a random sideways direction with an upward
			// bias.
			if (out.lengthSquared() < 1e-6)
				out.set(random.nextGaussian(), 1, random.nextGaussian());

			// The outward unit vector is blended with 0.4 of the blow and 0.3 upward, then
			// normalised again.
			out.normalize().add(way.x * 0.4, way.y * 0.4 + 0.3, way.z * 0.4).normalize();

			// Each piece flies at a random 0.6 to 1.2 times the shared speed.
			final double s = speed * (0.6 + 0.6 * random.nextDouble());
			piece.gel.addVelocity(out.x * s, out.y * s, out.z * s);
			piece.fadeFrom = -1;
		}

		GelSlimes.add(pieces, now);

		final Vector3d mid = new Vector3d(g.gel.centre);

		// The corpse is gone; only the pieces are left.
		c.gel = null;
		// The lattice now belongs to the loose pieces, so the corpse must not step or draw it.
		c.invalid = true;

		RagdollManager.get().hideBurst(c.entity, now);

		if (RagdollManager.get().goreAllowed()) {
			final Vec3 centre = new Vec3(mid.x, mid.y, mid.z);
			GoreEffects.burst(centre, c.gore, (int) (14 + size * 22), 0.25 + size * 0.12);

			final ClientLevel level = Minecraft.getInstance().level;
			if (level != null && c.gore.decals()) {
				// A pool on the ground below, if there is ground within three blocks.
				final BlockHitResult under = level.clip(Rays.noEntity(centre, centre.add(0, -3, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE));

				if (under.getType() == HitResult.Type.BLOCK)
					DecalManager.addPool(under.getLocation(), (float) Math.min(3, size * 1.6), c.gore.color(), now);
			}
		}

		Sounds.play(mid, c.entity instanceof MagmaCube ? SoundEvents.MAGMA_CUBE_SQUISH : SoundEvents.SLIME_BLOCK_BREAK, 1, 0.6f + random.nextFloat() * 0.2f);

		return true;
	}

	/**
	 * Cuts out what the jaws closed on, or the whole body when {@code whole}, and returns the volume
	 * that came away.
	 */
	static double gelBite(final Corpse c, final JawMath.Jaw jaw, final boolean whole, final double now) {
		final GelSlime g = c.gel;
		if (g == null)
			return 0;

		final double each = g.voxelVolume();

		if (whole) {
			// The volume is counted before the corpse drops its lattice. A whole bite frees the
			// gel with no split.
			final double all = g.shape.count(g.id) * each;
			c.gel = null;
			c.invalid = true;
			RagdollManager.get().hideBurst(c.entity, now);

			return all;
		}

		// biteOut removes the voxels and returns how many it took. Zero leaves everything
		// unchanged.
		final int taken = g.biteOut(jaw);
		if (taken == 0)
			return 0;

		final GelSlime.Shape sh = g.shape;
		final SlimeBody sb = sh.body;

		final List<Integer> off = GelVoxels.split(sh.owner, sb.nx, sb.ny, sb.nz, g.id, sh.nextId);
		if (!off.isEmpty()) {
			sh.nextId = Math.max(sh.nextId, Collections.max(off) + 1);
			// Loose islands become separate pieces, even with gibs off.
			GelSlimes.add(g.partWith(off, now), now);
		} else if (sh.count(g.id) > 0)
			g.rebuild();

		if (sh.count(g.id) == 0) {
			// All of it, eaten.
			c.gel = null;
			c.invalid = true;
			RagdollManager.get().hideBurst(c.entity, now);

			return taken * each;
		}

		g.pinNodes.clear();
		syncBox(c, true);
		c.ragdoll.wake();

		// What's left is tugged back towards the jaw and a little up, from where the jaw closed.
		final Vector3d f = jaw.forward();
		// The impulse is 1.2 times the remaining mass, with an upward share of 0.2·j whatever the
		// jaw's pitch.
		final double j = g.gel.totalMass() * 1.2;
		final Vector3d at = jaw.centroid();
		g.gel.push(at.x, at.y, at.z, -f.x * j, 0.2 * j, -f.z * j, g.size());

		Sounds.play(at, c.entity instanceof MagmaCube ? SoundEvents.MAGMA_CUBE_SQUISH : SoundEvents.SLIME_SQUISH, 0.7f, 0.7f);

		return taken * each;
	}

	/** Lands an explosion on a blob as a hit at its nearest node, with a squared falloff over the radius. */
	static void gelBlast(final Corpse c, final Vec3 center, final float power, final double radius, final double now) {
		final GelSlime g = c.gel;
		if (g == null)
			return;

		// The blast is measured to the nearest node rather than the centre, so a large blob near
		// the edge of the radius is still reached.
		final int nearest = g.gel.nearest(center.x, center.y, center.z);
		Vector3d at = new Vector3d(g.gel.x[nearest], g.gel.y[nearest], g.gel.z[nearest]);
		// The push direction runs from the blast to the lattice centre, or straight up when the
		// two coincide.
		final Vector3d out = new Vector3d(g.gel.centre).sub(center.x, center.y, center.z);
		final double d = Math.max(0, at.distance(center.x, center.y, center.z));

		// Squared falloff: with radius 4 and a distance of 2, f = 0.5² = 0.25. Anything at or
		// beyond the radius is ignored.
		double f = Math.max(0, 1 - d / radius);
		f *= f;
		if (f <= 0)
			return;

		final Vector3d dir = out.lengthSquared() < 1e-8 ? new Vector3d(0, 1, 0) : out.normalize();
		// Damage is power·6·f. Power 4 at f 0.25 gives 6, and deltaV is 4·4·0.25 + 1 = 5, capped
		// at 20.
		final HitInfo hit = new HitInfo(center, new Vec3(dir.x, dir.y, dir.z), null, HitKind.EXPLOSION, PartHint.NONE, (float) (power * 6f * f), 0f, 0f);

		c.ragdoll.wake();
		gelHit(c, hit, at, dir, Math.min(20.0, power * 4.0 * f + 1.0), false, now);
	}

	/** Mobs walk into the jelly and shove it; one heavy enough coming down on it bursts it. */
	static void gelTick(final List<Corpse> corpses, final double now) {
		for (final Corpse c : corpses) {
			if (c.gel == null || c.invalid)
				continue;

			// pushers refreshes c.gel.pushers. Corpses with no pushers skip the crush scan.
			GelSlimes.pushers(c.gel, c.entity);
			if (c.gel.pushers.isEmpty())
				continue;

			c.ragdoll.wake();

			final ClientLevel level = Minecraft.getInstance().level;
			if (level == null)
				continue;

			final double[] b   = c.gel.gel.bounds();
			// Height and footprint are floored, so a flattened or thin lattice never gives zero to
			// crushBursts.
			final double   height = Math.max(0.05, b[4] - b[1]), footprint = Math.max(1e-3, (b[3] - b[0]) * (b[5] - b[2]));

			// Only living entities other than the corpse's own entity, and inside the lattice's
			// bounds, can crush it.
			for (final Entity e : level.getEntities(c.entity, new AABB(b[0], b[1], b[2], b[3], b[4], b[5]), x -> x instanceof LivingEntity l && l.isAlive())) {
				// Weight from the size of its box, and how fast it came down this tick.
				final AABB eBox = e.getBoundingBox();
				// Weight is box volume times 600, at least 20. A 0.6 × 1.8 × 0.6 box gives about
				// 389. Down speed is the drop since last tick times 20, so a 0.5 drop gives 10.
				final double  kg = Math.max(20, eBox.getXsize() * eBox.getYsize() * eBox.getZsize() * 600),
						down = Math.max(0, (e.yo - e.getY()) * 20);

				if (GelCuts.crushBursts(kg, down, height, footprint, c.gibsAllowed())) {
					final Vector3d at = new Vector3d((b[0] + b[3]) / 2, b[4], (b[2] + b[5]) / 2);
					// A crushing burst uses at least force 20, so it still scatters when the burst
					// setting is off.
					gelBurst(c, at, new Vector3d(0, -1, 0), Math.max(burstForce(), 20), now);
					// Stops after the first crusher, whether or not the burst happened.
					break;
				}
			}
		}
	}

	// ------------------------------------------------------------------

	/** Clears every wobble. */
	static void clear() {
		// Only wobbles are cleared. Grafted models stay recorded.
		WOBBLES.clear();
	}
}
