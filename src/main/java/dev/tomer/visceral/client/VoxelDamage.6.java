/*
 * Keeps per-entity, per-part voxel damage for corpses and applies it: plane cuts that fly the
 * cut-off voxels as gibs, gradual stripping toward bone by fire, acid, rot and similar modes, lava
 * or heat burns, ossifying and mending. Every entry point looks up or creates the entity's
 * EntityDamage, drops all part states when the rig's PoseModel has changed, and lazily builds a
 * PartState (with its VoxelCarver) from the part's cube geometry within a budget of twice
 * mostParts(info) states. Each change sets the part's dirty flag. Query methods (remainingBounds,
 * fleshAt, carvedVersion, remainingFraction) only read existing state and treat an untracked part
 * as intact.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.adapt.PartRole;
import dev.tomer.visceral.client.gore.BoneShapes;
import dev.tomer.visceral.client.gore.Gibs;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.client.gore.SlimeBody;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.skeleton.BakedPartNames;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.client.skeleton.CubeGeo;
import dev.tomer.visceral.client.skeleton.ModelRoles;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.client.skeleton.PoseSnapshot;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.Particles;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FluidState;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class VoxelDamage {
	/**
	 * One shared random source seeds the strip plans and picks particle types and positions.
	 */
	private static final RandomSource RANDOM = RandomSource.create();

	/**
	 * Per-entity damage state. slice, forEachPart, strip and heatBurn create entries on demand;
	 * the query methods only read them.
	 */
	private static final Map<LivingEntity, EntityDamage> DAMAGE = EntityMaps.weakIdentity();

	/** Slices {@code part} of the corpse along the plane through {@code p} with normal {@code n},
	 *  keeping the side given by {@code keepSign}, and returns the cut-off voxels as gib pieces.
	 *  Empty when damage is off, the part has no geometry, or nothing was cut. */
	static List<Gibs.Gib> slice(Corpse corpse, Object part, Matrix4f partWorld,
			Vector3d origin, Vector3d p, Vector3d n, int keepSign, Ragdoll into, boolean seared) {
		final LivingEntity entity = corpse.entity;
		if (!enabled() || corpse.rig == null) return List.of();
		PoseModel info = corpse.rig.info;
		EntityDamage d = DAMAGE.computeIfAbsent(entity, e -> new EntityDamage());
		// Part states hold carvers built from the old model's geometry, so a model change discards
		// all of them before the new model is recorded.
		if (d.model != info) {
			if (d.model != null) d.parts.clear();
			d.model = info;
		}
		PartState s = d.parts.get(part);
		if (s == null) {
			List<CubeGeo> cubes = info.cubeGeometry(part);
			if (cubes.isEmpty()) return List.of();
			s = newState(entity, info, part, cubes);
			d.parts.put(part, s);
		}
		// Plane point relative to {@code origin}; voxels on the far side of {@code keepSign} are cut off.
		Vector3f p1 = new Vector3f((float) (p.x - origin.x), (float) (p.y - origin.y), (float) (p.z - origin.z));
		Vector3f n1 = new Vector3f((float) n.x, (float) n.y, (float) n.z);
		Vector3f w = new Vector3f();
		// A voxel is cut when keepSign times its signed distance from the plane is negative, with
		// w reused for every voxel. Example: n=(0,1,0), p1.y=0.5 and a voxel landing at y=0.2 give
		// -0.3, so keepSign 1 cuts it and keepSign -1 keeps it. Because p1 is taken relative to
		// origin, partWorld has to yield origin-relative positions for the comparison to hold.
		List<VoxelCarver.Removed> removed = s.carver.sliceOff(c -> keepSign * partWorld.transformPosition(c, w).sub(p1).dot(n1) < 0f);
		if (removed.isEmpty()) return List.of();
		// Seared cuts treat both faces of the cut one way; other cuts get wound walls on the
		// removed voxels.
		if (seared) VoxelCarver.searBothSides(removed); else VoxelCarver.woundWalls(removed);
		s.dirty = true;
		// Rebuild the bridge over the cut; head and torso count as vital.
		final PartState state = s;
		Safe.run("voxel bridge", () -> refreshBridge(state, part == info.headHint || part == info.torsoHint, partWorld));
		GoreMaterial gore = material(entity);
		// Blood and ender gore are layered, the same test scorches makes; their flesh colour is
		// the gore colour mixed with the flesh tint by 0.55, while other gore uses its plain
		// colour.
		boolean layered = gore.kind() == GoreMaterial.Kind.BLOOD || gore.kind() == GoreMaterial.Kind.ENDER;
		int flesh = layered ? mix(gore.color(), GoreMaterials.fleshTint(gore), 0.55f) : gore.color();
		ResourceLocation texture = MobTextures.drawnWith(entity);
		// Split the cut voxels into connected pieces, biggest first, each flown as its own gib.
		List<VoxelCarver.Piece> pieces = new ArrayList<>(VoxelCarver.pieces(removed, 4));
		// Descending by voxel count, so the first gib in the result is always the largest piece.
		pieces.sort((a, b) -> Integer.compare(b.voxels().size(), a.voxels().size()));
		List<Gibs.Gib> out = new ArrayList<>();
		for (VoxelCarver.Piece c : pieces) {
			// Prepending partWorld to the cube's cube-to-part transform lets the piece mesh, built
			// in cube space, be placed directly in world space.
			Matrix4f cubeWorld = new Matrix4f(partWorld).mul(c.grid().cube.cubeToPart());
			out.add(Gibs.piece(into, cubeWorld, c.min(), c.max(),
					VoxelCarver.pieceMesh(c, layered, part == info.headHint, flesh),
					c.voxels().size(), c.weight(), origin, texture));
		}
		return out;
	}

	/** Bounds, in body space, of the voxels still left on {@code part}; null when the part has no
	 *  state or nothing of it is left. */
	@Nullable
	static Vector3f[] remainingBounds(LivingEntity entity, Object part, Matrix4f partWorld, Matrix4f bodyWorld) {
		EntityDamage d = DAMAGE.get(entity);
		PartState s = d == null ? null : d.parts.get(part);
		if (s == null) return null;
		// Inverse body transform times part transform maps part-space points into body space.
		Matrix4f toBody = new Matrix4f(bodyWorld).invert().mul(partWorld);
		// Starting from the float extremes lets the first corner set both bounds.
		Vector3f min = new Vector3f(Float.MAX_VALUE), max = new Vector3f(-Float.MAX_VALUE);
		Vector3f c = new Vector3f();
		boolean any = false;
		for (VoxelCarver.Removed r : s.carver.remaining()) {
			VoxelCarver.Grid g = r.grid();
			// Each of a cell's 8 corners comes from the three low bits: bit 0 adds 1 to i, bit 1
			// to j, bit 2 to k. Corner 5 (binary 101) gives (i+1, j, k+1). The cell minimum of the
			// next index is used as the far corner.
			for (int corner = 0; corner < 8; corner++) {
				g.cellMin(r.i() + (corner & 1), r.j() + ((corner >> 1) & 1), r.k() + ((corner >> 2) & 1), c);
				g.cube.cubeToPart().transformPosition(c);
				toBody.transformPosition(c);
				min.min(c);
				max.max(c);
			}
			any = true;
		}
		// any stays false when the carver has no voxels left, and then null is returned rather
		// than the inverted sentinel box.
		return any ? new Vector3f[] { min, max } : null;
	}

	/** How a part is stripped toward the bone. */
	enum Strip { FIRE, ACID, DISSOLVE, ROT, MELT, DECAY, CARVE, DUST }

	/** Burns the corpse's parts toward the bone, all at the same {@code progress}. */
	static void burnToBone(Corpse corpse, double progress) {
		strip(corpse, progress, Strip.FIRE);
	}

	/** Turns every part straight to bone. */
	static void ossify(Corpse corpse) {
		// forEachPart creates states for parts not yet tracked, so parts that were never damaged
		// are ossified as well, as far as the part budget allows.
		forEachPart(corpse, (part, s, head) -> {
			s.carver.boneAll(head);
			s.dirty = true;
		});
	}

	/** Restores every part's voxels and clears its strip, bridge and swing state. */
	static void mend(Corpse corpse) {
		EntityDamage d = DAMAGE.get(corpse.entity);
		// Mending only touches parts that already have state; an entity with no entry has nothing
		// to restore.
		if (d == null) return;
		for (PartState s : d.parts.values()) {
			s.carver.mendAll();
			// After refilling, cloth parts are shelled again over every voxel.
			if (s.cloth) s.carver.shell(r -> true);
			// Clearing the plan and burned count makes the next strip call build a fresh plan
			// instead of resuming the old one.
			s.burnPlan = null;
			s.burned = 0;
			s.dirty = true;
			s.dropped = 0;
			s.bridge = null;
			s.pendulum = null;
			s.swinging = false;
			s.cutChildren.clear();
		}
	}

	/** A part together with its carver, as handed to the dust sweep. */
	record DustPart(Object part, VoxelCarver carver) {
	}

	private interface PartVisitor {
		void visit(Object part, PartState state, boolean head);
	}

	/** Whether a world point is hot enough to burn. */
	interface WorldHot {
		boolean at(double x, double y, double z);
	}

	/** Shown or already damaged parts that are not cut off, each put into dust mode. */
	private static List<DustPart> dustParts(Corpse corpse, EntityDamage d, PoseModel info) {
		// An identity set, matching the == comparisons of part objects used elsewhere in this
		// class.
		Set<Object> cutOff = Collections.newSetFromMap(new IdentityHashMap<>());
		for (PartState s : d.parts.values()) cutOff.addAll(s.cutChildren);
		List<DustPart> out = new ArrayList<>();
		for (Object part : corpse.rig.bindings.keySet()) {
			if (info.followerOf.containsKey(part) || corpse.hiddenParts.contains(part) || cutOff.contains(part)) continue;
			PartState s = d.parts.get(part);
			// Hidden parts still join the sweep once their carver is damaged.
			if (!info.isShown(part) && (s == null || !s.carver.damaged())) continue;
			if (s == null) {
				// Budget check: with twice mostParts(info) states already held, no new state is
				// created and the part is skipped.
				if (d.parts.size() >= mostParts(info) * 2) continue;
				List<CubeGeo> cubes = info.cubeGeometry(part);
				if (cubes.isEmpty()) continue;
				s = newState(corpse.entity, info, part, cubes);
				d.parts.put(part, s);
			}
			// Setting the mode to DUST means a later strip in any other mode sees a mode change
			// and builds a new plan.
			s.stripMode = Strip.DUST;
			out.add(new DustPart(part, s.carver));
		}
		return out;
	}

	static void dustChanged(LivingEntity entity, Object part) {
		EntityDamage d = DAMAGE.get(entity);
		PartState s = d == null ? null : d.parts.get(part);
		if (s != null) {
			s.dirty = true;
			// Clearing covers along with setting dirty makes the part's next rebuild start without
			// its old covers.
			s.covers.clear();
		}
	}

	/** Visits every drawn part of the corpse, creating its state when the part budget allows. */
	private static void forEachPart(Corpse corpse, PartVisitor visitor) {
		LivingEntity entity = corpse.entity;
		if (!enabled() || corpse.rig == null) return;
		PoseModel info = corpse.rig.info;
		EntityDamage d = DAMAGE.computeIfAbsent(entity, e -> new EntityDamage());
		if (d.model != info) {
			if (d.model != null) d.parts.clear();
			d.model = info;
		}
		for (Object part : corpse.rig.bindings.keySet()) {
			// Follower parts and hidden parts are never visited.
			if (info.followerOf.containsKey(part) || corpse.hiddenParts.contains(part)) continue;
			PartState s = d.parts.get(part);
			if (s == null) {
				if (d.parts.size() >= mostParts(info) * 2) continue;
				List<CubeGeo> cubes = info.cubeGeometry(part);
				if (cubes.isEmpty()) continue;
				s = newState(entity, info, part, cubes);
				d.parts.put(part, s);
			}
			// The head flag is true only for the model's head hint part.
			visitor.visit(part, s, part == info.headHint);
		}
	}

	static void strip(Corpse corpse, double progress, Strip mode) {
		strip(corpse, bone -> progress, mode);
	}

	/** Strips every part toward the bone by its bone's progress (0..1) in the given mode. */
	static void strip(Corpse corpse, ToDoubleFunction<Bone> progressOf, Strip mode) {
		LivingEntity entity = corpse.entity;
		if (!enabled() || corpse.rig == null) return;
		PoseModel info = corpse.rig.info;
		EntityDamage d = DAMAGE.computeIfAbsent(entity, e -> new EntityDamage());
		if (d.model != info) {
			if (d.model != null) d.parts.clear();
			d.model = info;
		}
		ClientLevel level = Minecraft.getInstance().level;
		for (Map.Entry<Object, Rig.Binding> e : corpse.rig.bindings.entrySet()) {
			Object part = e.getKey();
			if (info.followerOf.containsKey(part) || corpse.hiddenParts.contains(part)) continue;
			Bone bone = corpse.rig.boneOf(e.getValue().body());
			double progress = progressOf.applyAsDouble(bone);
			PartState s = d.parts.get(part);
			// Carving skips parts with no progress unless a carve is already under way on them.
			if (mode == Strip.CARVE && progress <= 0.0
					&& (s == null || s.burnPlan == null || s.stripMode != mode)) continue;
			if (s == null) {
				if (d.parts.size() >= mostParts(info) * 2) continue;
				List<CubeGeo> cubes = info.cubeGeometry(part);
				if (cubes.isEmpty()) continue;
				s = newState(entity, info, part, cubes);
				d.parts.put(part, s);
			}
			// A plan is built when there is none or the mode changed, resetting burned to 0, so a
			// mode switch counts the new plan from its start. DISSOLVE leaves no bone core; other
			// modes take the shape from bonesFor.
			if (s.burnPlan == null || s.stripMode != mode) {
				VoxelCarver.Bones kind = mode == Strip.DISSOLVE ? VoxelCarver.Bones.NONE : bonesFor(info, part, bone);
				s.stripMode = mode;
				s.burned = 0;
				s.skull = kind == VoxelCarver.Bones.SKULL;
				// MELT uses a pit plan, DECAY a decay plan and every other mode a skeleton plan,
				// each from a fresh random seed.
				s.burnPlan = mode == Strip.MELT ? s.carver.pitPlan(kind, RANDOM.nextInt())
						: mode == Strip.DECAY ? s.carver.decayPlan(kind, RANDOM.nextInt())
						: s.carver.skeletonPlan(kind, RANDOM.nextInt());
				s.dirty = true;
			}
			// Progress is clamped to 1 and scaled to the plan length. Example: a 200-entry plan at
			// progress 0.3 gives 60; with 40 already burned, entries 40 to 59 go now. Lower
			// progress than before removes nothing and restores nothing.
			int target = (int) Math.round(Math.min(1.0, progress) * s.burnPlan.size());
			if (target > s.burned) {
				List<VoxelCarver.Removed> gone;
				// Read as (not MELT and not DECAY) or no skull: only MELT or DECAY on a part whose
				// skull has not shown yet take the boneAway path.
				if (mode != Strip.MELT && mode != Strip.DECAY || !s.skull) {
					gone = s.carver.burnAway(s.burnPlan, s.burned, target);
					if (mode == Strip.MELT) VoxelCarver.acidWalls(gone);
					else if (mode == Strip.DECAY) VoxelCarver.rotWalls(gone);
				} else {
					gone = s.carver.boneAway(s.burnPlan, s.burned, target);
				}
				s.burned = target;
				s.dirty = true;
				// Now and then a particle rises from one of the voxels just removed.
				if (level != null && s.seenFrame >= 0L && !gone.isEmpty() && RANDOM.nextInt(3) == 0) {
					VoxelCarver.Removed r = gone.get(RANDOM.nextInt(gone.size()));
					// s.world yields camera-relative coordinates, so adding the camera position
					// gives the absolute point for the particle.
					Vector3f c = s.world.transformPosition(r.grid().centerInPart(r.i(), r.j(), r.k(), new Vector3f()));
					double px = RenderState.cam.x + c.x, py = RenderState.cam.y + c.y, pz = RenderState.cam.z + c.z;
					switch (mode) {
						case FIRE -> level.addParticle(RANDOM.nextInt(4) == 0 ? ParticleTypes.FLAME : ParticleTypes.SMOKE,
								px, py, pz, 0.0, 0.03, 0.0);
						case ACID, DISSOLVE -> level.addParticle(Particles.dust(new Vector3f(0.55f, 0.95f, 0.2f), 0.8f),
								px, py, pz, 0.0, 0.05, 0.0);
						case ROT, DECAY -> level.addParticle(Particles.dust(new Vector3f(0.28f, 0.3f, 0.16f), 0.9f),
								px, py, pz, 0.0, 0.02, 0.0);
						case MELT -> {
							level.addParticle(Particles.dust(new Vector3f(0.55f, 0.95f, 0.2f), 0.8f),
									px, py, pz, 0.0, 0.05, 0.0);
							if (RANDOM.nextInt(3) == 0) {
								level.addParticle(ParticleTypes.BUBBLE_POP, px, py, pz, 0.0, 0.02, 0.0);
							}
							if (RANDOM.nextInt(3) == 0) {
								level.addParticle(Particles.dust(new Vector3f(0.45f, 0.7f, 0.15f), 0.6f),
										px, py, pz, 0.0, -0.15, 0.0);
							}
						}
						case CARVE -> level.addParticle(new DustParticleOptions(new Vector3f(0.55f, 0.08f, 0.06f), 0.9f),
								px, py, pz, 0.0, -0.04, 0.0);
						default -> {
						}
					}
				}
			}
			// The skull shows once stripping is far enough along.
			if (s.skull && progress >= (mode != Strip.MELT && mode != Strip.DECAY ? 0.45 : 1.0)
					&& mode != Strip.DISSOLVE) {
				s.skull = false;
				s.carver.markSkull();
				s.dirty = true;
			}
		}
	}

	/** True for blood and ender gore. */
	static boolean scorches(GoreMaterial gore) {
		return gore.kind() == GoreMaterial.Kind.BLOOD || gore.kind() == GoreMaterial.Kind.ENDER;
	}

	private static int rotSeed(Corpse corpse, Object part) {
		// Fixed for a given entity and part object, so repeated rot calls start from the same
		// seed.
		return corpse.entity.getId() * 31 + System.identityHashCode(part);
	}

	/** Rots patches on every solid, non-cloth part and strips bone by {@code boneShare};
	 *  true if anything changed. */
	static boolean rot(Corpse corpse, double patches, double boneShare) {
		if (!enabled() || corpse.rig == null) return false;
		// One-element array so the visitor lambda can set the flag.
		boolean[] any = { false };
		forEachPart(corpse, (part, s, head) -> {
			// Translucent and cloth parts never rot.
			if (s.translucent || s.cloth) return;
			if (s.carver.rotPatches(patches, rotSeed(corpse, part))) {
				s.dirty = true;
				any[0] = true;
			}
		});
		// Any positive bone share reports a change, even when the strip removed no voxels.
		if (boneShare > 0.0) {
			strip(corpse, boneShare, Strip.DECAY);
			any[0] = true;
		}
		return any[0];
	}

	/** Burns the parts whose bodies sit in lava, voxel by voxel below the lava surface. */
	static boolean lavaBurn(Corpse corpse, ClientLevel level, double seconds, boolean toBone) {
		// The lava-height cache lasts one call, so lava that moves is picked up on the next call.
		Map<Long, Float> tops = new HashMap<>();
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
		return heatBurn(corpse, level, seconds, toBone, b -> b.inLava,
				(x, y, z) -> inLava(level, tops, at, x, y, z));
	}

	/** Burns the parts whose body passes {@code heated}, each voxel where {@code worldHot} reports
	 *  the world hot; {@code toBone} lets the burn go down to the bone. True if anything burned. */
	static boolean heatBurn(Corpse corpse, ClientLevel level, double seconds, boolean toBone,
			Predicate<RigidBody> heated, WorldHot worldHot) {
		// A zero or negative time step changes nothing and returns false.
		if (!enabled() || corpse.rig == null || seconds <= 0.0) return false;
		PoseModel info = corpse.rig.info;
		EntityDamage d = DAMAGE.computeIfAbsent(entity(corpse), e -> new EntityDamage());
		useModel(d, info);
		boolean any = false;
		for (var e : corpse.rig.bindings.entrySet()) {
			Object part = e.getKey();
			RigidBody body = e.getValue().body();
			// Disabled or unheated bodies are skipped before any state is created, so cold parts
			// spend none of the part budget.
			if (body.disabled || !heated.test(body)) continue;
			if (info.followerOf.containsKey(part) || corpse.hiddenParts.contains(part)) continue;
			PartState s = d.parts.get(part);
			if (s == null) {
				if (d.parts.size() >= mostParts(info) * 2) continue;
				List<CubeGeo> cubes = info.cubeGeometry(part);
				if (cubes.isEmpty()) continue;
				s = newState(entity(corpse), info, part, cubes);
				d.parts.put(part, s);
			}
			if (s.translucent) continue; // translucent parts never burn
			Matrix4f rel = e.getValue().rel();
			Vector3f inBody = new Vector3f();
			Vector3d world = new Vector3d();
			// Maps a part-space voxel point through rel into body space, then through the body's
			// rotation and position into world space. inBody and world are reused for every voxel
			// of this part.
			VoxelCarver.Hot hot = p -> {
				rel.transformPosition(p, inBody);
				world.set(inBody.x, inBody.y, inBody.z);
				body.rot.transform(world).add(body.pos);
				return worldHot.at(world.x, world.y, world.z);
			};
			VoxelCarver.Bones kind = bonesFor(info, part, corpse.rig.boneOf(body));
			if (s.carver.heatInLava(hot, seconds, kind, toBone)) {
				s.dirty = true;
				any = true;
				// Flame or smoke now and then over a burning body.
				if (RANDOM.nextInt(3) == 0) {
					// Particles start 0.1 above the body, with a Gaussian horizontal spread of
					// 0.1.
					double sx = body.pos.x + RANDOM.nextGaussian() * 0.1, sz = body.pos.z + RANDOM.nextGaussian() * 0.1;
					level.addParticle(RANDOM.nextInt(4) == 0 ? ParticleTypes.FLAME : ParticleTypes.SMOKE,
							sx, body.pos.y + 0.1, sz, 0.0, 0.04, 0.0);
				}
			}
		}
		return any;
	}

	private static net.minecraft.world.entity.LivingEntity entity(Corpse corpse) {
		return corpse.entity;
	}

	/** True where {@code (x,y,z)} lies below the lava surface of its block; each block's surface
	 *  height is looked up once and cached in {@code tops}. */
	private static boolean inLava(ClientLevel level, Map<Long, Float> tops,
			BlockPos.MutableBlockPos at, double x, double y, double z) {
		at.set(Math.floor(x), Math.floor(y), Math.floor(z));
		long key = at.asLong();
		Float top = tops.get(key);
		if (top == null) {
			FluidState f = level.getFluidState(at);
			// Non-lava blocks cache negative infinity, so the test below always fails for them.
			top = f.is(FluidTags.LAVA) ? at.getY() + f.getHeight(level, at) : Float.NEGATIVE_INFINITY;
			tops.put(key, top);
		}
		// Example: lava at block y 64 with fluid height 0.875 has top 64.875; a point at y 64.88
		// still counts because of the 0.02 margin.
		return y < top + 0.02;
	}

	/** The flesh state at a body-local point: 1 when an intact or non-carved part covers it,
	 *  otherwise the best state among the carved parts there; 0 when the body has no drawn parts,
	 *  -1 without a rig. */
	static int fleshAt(Corpse corpse, RigidBody body, Vector3d local) {
		if (corpse.rig == null) return -1;
		EntityDamage d = DAMAGE.get(corpse.entity);
		boolean anyPart = false;
		int best = -1;
		Vector3f p = new Vector3f();
		Matrix4f toPart = new Matrix4f();
		for (var e : corpse.rig.bindings.entrySet()) {
			if (e.getValue().body() != body || corpse.hiddenParts.contains(e.getKey())
					|| corpse.rig.info.followerOf.containsKey(e.getKey())) continue;
			anyPart = true;
			PartState s = d == null ? null : d.parts.get(e.getKey());
			// Any untracked, undamaged or cloth part on this body ends the search with full flesh
			// at once.
			if (s == null || !s.carver.damaged() || s.cloth) return 1; // intact or cloth part = whole flesh
			// rel maps part space to body space, so its inverse brings the body-local point into
			// the part.
			toPart.set(e.getValue().rel()).invert();
			toPart.transformPosition(p.set((float) local.x, (float) local.y, (float) local.z));
			int at = s.carver.stateAt(p);
			if (at == 1) return 1;
			// Without any part at state 1, the highest state found among the carved parts is
			// returned.
			best = Math.max(best, at);
		}
		return anyPart ? best : 0; // body with no drawn parts
	}

	/** Rebuild key for one body: the hidden-part count mixed with the carve versions of the parts
	 *  on it. */
	static int carvedVersion(Corpse corpse, RigidBody body) {
		if (corpse.rig == null) return 0;
		EntityDamage d = DAMAGE.get(corpse.entity);
		// The hidden count is scaled by 7919, then each part on the body folds in its carver
		// version plus 1, so version 0 differs from an untracked part's 0. Overflow only wraps,
		// which is harmless for a key, but the value depends on the bindings' iteration order.
		int v = corpse.hiddenParts.size() * 7919;
		for (var e : corpse.rig.bindings.entrySet()) {
			if (e.getValue().body() != body) continue;
			PartState s = d == null ? null : d.parts.get(e.getKey());
			v = v * 31 + (s == null ? 0 : s.carver.version() + 1);
		}
		return v;
	}

	/** The bone shape of a part's core, from its role (taken from its ragdoll bone when the part
	 *  is only attached) and its name. */
	static VoxelCarver.Bones bonesFor(PoseModel info, Object part, @Nullable Bone bone) {
		PartRole role = ModelRoles.role(info, part);
		// An ATTACHED role is replaced by the bone's role only when the bone belongs to this very
		// part; arms and legs map to the left-side roles.
		if (bone != null && bone.part == part && role == PartRole.ATTACHED) {
			role = switch (bone.role) {
				case HEAD -> PartRole.HEAD;
				case TORSO -> PartRole.TORSO;
				case ARM -> PartRole.LEFT_ARM;
				case LEG -> PartRole.LEFT_LEG;
				default -> role;
			};
		}
		// A neck's core is a rod.
		if (Bone.isNeckName(info.nameOf(part))) return VoxelCarver.Bones.ROD;
		return BoneShapes.kindFor(role, BakedPartNames.nameOf(info, part),
				part == info.headHint, part == info.torsoHint);
	}

	/** Fraction of {@code part}'s voxels still solid (1 when the part is untracked). */
	static double remainingFraction(LivingEntity entity, Object part) {
		EntityDamage d = DAMAGE.get(entity);
		PartState s = d == null ? null : d.parts.get(part);
		// The divisor is at least 1, so a carver with zero voxels yields 0 rather than dividing by
		// zero.
		return s == null ? 1.0 : (double) s.carver.solidCount() / Math.max(1, s.carver.totalCount());
	}

	/** Same as the full overload, with {@code hollowed} set. */
	@Nullable
	static SlimeBody slimeBody(LivingEntity entity, PoseSnapshot pose, int resolution, int tile, long seed,
			double now) {
		return slimeBody(entity, pose, resolution, tile, seed, now, true);
	}

}
