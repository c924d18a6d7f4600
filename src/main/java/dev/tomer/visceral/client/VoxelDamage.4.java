/*
 * Turns a resolved hit into voxel damage on the parts of a posed creature model, for living bodies
 * and for corpses. carveOne handles one part. It brings the camera-space hit ray into the part's
 * local space, creates the part's carve state on first use, and scales damage by material, strike
 * power and the partial damage setting. A living body loses at most 30% of a part, while a corpse
 * part hollowed below 40% collapses. applySweep does the same work for a swept blade across
 * several parts with one shared seed, and keepWhole with vital stops heads, torsos and holding
 * arms from splitting while the creature lives. The static searing flag is set only while
 * afterCarve runs, so code called from there can read the current hit through searing().
 */
package dev.tomer.visceral.client;
import dev.tomer.visceral.client.gore.CalibreHoles;
import dev.tomer.visceral.client.gore.CarveScale;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.gore.WeaponWounds;
import dev.tomer.visceral.client.skeleton.CubeGeo;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.combat.material.CreatureMaterial;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.BladeCut;
import dev.tomer.visceral.hit.Calibre;
import dev.tomer.visceral.hit.EdgeQuality;
import dev.tomer.visceral.hit.GunWoundSize;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.StrongHitMath;
import dev.tomer.visceral.size.BlastMath;
import dev.tomer.visceral.size.BodySize;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class VoxelDamage {
	/**
	 * Supplies a carve seed whenever a pending hit carries seed 0; it is shared by every call.
	 */
	private static final RandomSource RANDOM = RandomSource.create();

	/**
	 * Carves one part for one pending hit. A partner call is for a part the hit may also reach: it
	 * must prove the ray crosses the part, never paints a flat wound, and skips cracks, exit
	 * effects and blast scaling. A corpse that is null or in knockdown counts as alive.
	 */
	private static void carveOne(LivingEntity entity, EntityDamage d, PoseModel info, Map<Object, Matrix4f> world, Object part, Pending p, Vector3f hitCam, Vector3f dir, Vector3f originCam, @Nullable Corpse corpse, boolean partner) {
		Matrix4f m = world.get(part);
		if (m == null) {
			return;
		}
		// Bullet holes can be switched off in the client config.
		if (p.tool == VoxelCarver.Tool.BULLET && !(boolean) VisceralConfig.setting(VisceralConfig.CLIENT.bulletHoles)) {
			return;
		}
		// The carver works in part-local space, so origin, direction and hit point all go through
		// the inverse world matrix; the direction is renormalised because a scaled matrix changes
		// its length.
		Matrix4f inv = new Matrix4f(m).invert();
		Vector3f o = inv.transformPosition(originCam, new Vector3f());
		Vector3f dl = inv.transformDirection(dir, new Vector3f()).normalize();
		Vector3f pt = inv.transformPosition(hitCam, new Vector3f());
		PartState s = d.parts.get(part);

		// A partner hit only counts where its ray actually crosses this part, or on blob
		// models lands near it. The test carver is not stored, so a miss leaves no state.
		if (partner) {
			// An existing carver is reused; otherwise a throwaway one is built only for the
			// crossing test.
			VoxelCarver test = s != null ? s.carver : null;
			if (test == null) {
				List<CubeGeo> cubes = info.cubeGeometry(part);
				if (cubes.isEmpty()) {
					return;
				}
				test = newState(entity, info, part, cubes).carver;
			}
			if (!test.crossedBy(o, dl) && !(info.blob && near(info.bounds(part), pt, 0.15F))) {
				return;
			}
		}

		if (s == null) {
			// mostParts caps how many parts of one entity hold carve state; past it, untouched
			// parts are ignored.
			if (d.parts.size() >= mostParts(info)) {
				return;
			}
			List<CubeGeo> cubes = info.cubeGeometry(part);
			if (cubes.isEmpty()) {
				// Nothing to carve at this joint: fall back to a flat wound.
				if (!partner) {
					uncarvable(entity, info, part, p, corpse);
				}
				return;
			}
			// State is stored only after every early exit above, so refused hits leave the map
			// unchanged.
			s = newState(entity, info, part, cubes);
			d.parts.put(part, s);
		}

		// Cracks run only for the primary part of a corpse that is not in knockdown.
		if (corpse != null && !corpse.knockdown && !partner) {
			PartState hit = s;
			Safe.run("hard cracks", () -> HardCracks.struckDead(entity, info, part, hit.carver, m, pt,
					dl, p.damage, kindOf(p.tool), corpse));
		}

		CreatureMaterial mat = stuff(entity, info, part);
		// For example, damage 8 on a material with carve 0.5 and effect 1 gives 4.
		float damage = p.damage * mat.carve * mat.effect(kindOf(p.tool));
		// Weak hits on anything but flesh leave no mark.
		if (damage < 0.25f && !mat.isFlesh()) {
			return;
		}
		boolean big = p.big;
		// Stabs and swung blades scale with the strike's power; only a full-power strike
		// can count as big.
		if (p.tool == VoxelCarver.Tool.STAB && p.cut != null) {
			damage *= p.cut.power();
			// The divisor is never below 4: max health 10 gives 3, so 4 is used; max health 40
			// gives 12.
			float f = damage / Math.max(4f, entity.getMaxHealth() * 0.3f);
			big |= p.cut.power() >= 1f && WeaponWounds.stabThrough(damage, f, p.cut.heavy(),
					EdgeQuality.cut(p.cut.clean(), false).severs());
		} else if (p.cut != null && (p.tool == VoxelCarver.Tool.SLICE || p.tool == VoxelCarver.Tool.HACK
				|| p.tool == VoxelCarver.Tool.BLADE || p.tool == VoxelCarver.Tool.CHOP)) {
			damage *= p.cut.power();
			big &= p.cut.power() >= 1f;
		}
		// This also clears an incoming p.big for any stab below full power.
		if (p.tool == VoxelCarver.Tool.STAB && p.cut != null) {
			big &= p.cut.power() >= 1f;
		}
		// For example, damage 3 on a body with max health 40 gives 3 / 12 = 0.25.
		float force = damage / Math.max(4f, entity.getMaxHealth() * 0.3f);
		// The partial damage setting scales the carve.
		float amount = CarveScale.amount((double) VisceralConfig.setting(VisceralConfig.CLIENT.partialDamageAmount));
		// big is decided from the unscaled force before damage and force are scaled by the same
		// amount.
		big = CarveScale.big(big, force, amount);
		damage = CarveScale.scaled(damage, amount);
		force = CarveScale.scaled(force, amount);
		// Blasts on large bodies wound harder and reach deeper into the part.
		double bodyScale = BodySize.scale(entity);
		// Only primary blast hits on bodies with scale 1.2 or more take this path.
		boolean giantBlast = p.tool == VoxelCarver.Tool.BLAST && !partner && bodyScale >= 1.2;
		if (giantBlast) {
			force = (float) Math.max(force, BlastMath.woundForce(damage, entity.getMaxHealth()));
			// Reach is 60% of the part's thinnest size and is reset in the finally block below.
			s.carver.blastReach(0.6f * s.carver.thinnest());
		}
		// Seed 0 means no seed was given.
		int seed = p.seed != 0 ? p.seed : RANDOM.nextInt();
		boolean alive = corpse == null || corpse.knockdown;
		// A living creature loses at most 30% of a part's voxels.
		int total = s.carver.totalCount();
		int carvedOut = Math.max(0, total - s.carver.solidCount() - s.dropped);
		int cap = alive ? Math.max(0, (int) (total * 0.3) - carvedOut) : Integer.MAX_VALUE;
		// A shot too weak to take the hand must not sever the holding arm.
		boolean keepsHand = alive && (p.tool == VoxelCarver.Tool.BULLET || p.tool == VoxelCarver.Tool.ARROW)
				&& !StrongHitMath.shotTakesHand(big, force) && LostLimbs.holdingArm(entity, info, part);
		// Parts that must stay whole remember their piece count, so a carve that splits
		// them can be undone by keepWhole.
		int piecesBefore = alive && (vital(info, part) || keepsHand) ? s.carver.pieceCount() : -1;
		CalibreHoles hole = p.tool == VoxelCarver.Tool.BULLET ? CalibreHoles.of(p.calibre) : null;
		if (hole != null) {
			hole = hole.scaled(GunWoundSize.withinAmount(p.woundSize, amount));
		}
		// Bullet holes never split a part unless the corpse may be dismembered.
		if (hole != null && piecesBefore < 0 && (alive || !corpse.dismemberAllowed())) {
			piecesBefore = s.carver.pieceCount();
		}
		// fineWounds runs before the carve and fineDone after keepWhole, bracketing both steps.
		fineWounds(entity, d, s, m);
		List<VoxelCarver.Removed> raw;
		// The finally block clears reach and calibre even if carve throws, so the next hit starts
		// clean.
		try {
			s.carver.calibre(hole);
			raw = s.carver.carve(o, dl, pt, p.tool, damage, force, big, seed, cap);
		} finally {
			// Per-carve settings never outlive this carve.
			s.carver.blastReach(0);
			s.carver.calibre(null);
		}
		// Voxels that keepWhole puts back are dropped from the list, so no chips or organ effects
		// come from them.
		List<VoxelCarver.Removed> removed = keepWhole(s, raw, piecesBefore);
		fineDone(s);
		fineLog("carve " + p.tool, s, m, raw.size(), removed.size(), cap);
		// With nothing removed, the part is not marked dirty and no effects spawn.
		if (removed.isEmpty()) {
			return;
		}
		s.dirty = true;

		// Living creatures tracked by SandVoxels handle their own wounds.
		if (alive && entity.isAlive() && SandVoxels.tracks(entity)) {
			SandVoxels.wounded(entity, part, s.carver, m, removed, dir);
			return;
		}

		if (p.seared) {
			VoxelCarver.sear(removed);
		}

		// Blasts scorch corpses, and living large bodies when burns are enabled, if the
		// part's material can scorch.
		if (p.tool == VoxelCarver.Tool.BLAST && (!alive || giantBlast && Burns.enabled())
				&& scorches(material(entity, info, part))) {
			s.carver.scorch(removed, seed);
		}
		if (giantBlast) {
			VoxelCarver.woundWalls(removed);
		}

		// Blood and ender materials show a flesh layer tinted between gore colour and flesh.
		GoreMaterial gore = material(entity, info, part);
		boolean layered = gore.kind() == GoreMaterial.Kind.BLOOD || gore.kind() == GoreMaterial.Kind.ENDER;
		// Layered materials blend 55% of the way between gore colour and flesh tint.
		int flesh = layered ? mix(gore.color(), GoreMaterials.fleshTint(gore), 0.55f) : gore.color();

		// bigChips starts from the incoming p.big, and needs either the full amount or big
		// surviving the scaling; the base is 14 or 10 chips.
		boolean bigChips = p.big && (amount >= 1f || big);
		int chips = WeaponWounds.chips(p.tool, bigChips ? 14 : 10);
		if (hole != null) {
			chips += hole.chips();
			if (!partner) {
				// Exit effects and wound streams come only from the primary part, so partners do
				// not repeat them.
				calibreExit(entity, p, hole, dir, mat.isFlesh(), gore);
				if (mat.isFlesh()) {
					WoundStreams.bullet(entity, corpse, p.point, new Vector3d(dir.x, dir.y, dir.z),
							p.calibre, p.woundSize, hole);
				}
			}
		}
		if (giantBlast) {
			chips = BlastMath.woundChips(chips, bodyScale);
		}

		spawnChips(entity, m, new Vector3d(RenderState.cam), removed, dir, null, p.tool, bigChips, corpse, layered,
				part == info.headHint, flesh, chips, s.translucent);

		PartState state = s;
		// afterCarve runs with the searing flag set to this hit's value, restored afterwards.
		seared(p.seared, () -> Safe.run("voxel islands",
				() -> afterCarve(entity, info, part, state, m, world, new Vector3d(RenderState.cam), dir, corpse, layered, flesh)));

		// Final copies for the lambda, because big and force are reassigned above.
		boolean hard = big;
		float felt = force;
		Safe.run("organs out", () -> {
			OrganDangles.struck(entity, new Vector3d(p.point), dir, felt);
			OrganDangles.carved(entity, info, part, state.carver, removed, m, dir, hard, felt,
					restOf(info, part), info.yUp(), p.tool);
		});

		// A corpse part hollowed below 40% of its voxels collapses.
		if (!alive && s.carver.solidCount() + s.dropped < total * 0.4) {
			corpse.collapsePart(part, new Vector3d(dir.x, dir.y, dir.z));
		}
	}

	/**
	 * Effects where a bullet leaves the body: a spray of gore, and bone chips when the part
	 * is flesh.
	 */
	private static void calibreExit(LivingEntity entity, Pending p, CalibreHoles hole, Vector3f dir,
	                                boolean flesh, GoreMaterial gore) {
		// Neither effect is wanted, so there is nothing to place.
		if (hole.exitBurst() <= 0 && hole.boneChips() <= 0) return;
		Vec3 way = new Vec3(dir.x, dir.y, dir.z);
		// A zero-length direction cannot be normalised and gives no exit side.
		if (way.lengthSqr() < 1.0E-8) return;
		way = way.normalize();
		// The exit lies along the shot, half the body width past the hit, at most 0.6.
		Vec3 exit = new Vec3(p.point.x, p.point.y, p.point.z)
				.add(way.scale(Math.min(0.6, entity.getBbWidth() * 0.5)));
		if (hole.exitBurst() > 0) {
			GoreEffects.spray(exit, way, gore, hole.exitBurst());
		}
		if (hole.boneChips() > 0 && flesh) {
			GoreEffects.boneChips(exit, way, hole.boneChips());
		}
	}

	/** Something hit a part that has no geometry to carve. See {@link #carveOne}. */
	private static void uncarvable(LivingEntity entity, PoseModel info, Object part, Pending p, @Nullable Corpse corpse) {
		if (info.bounds(part) == null) {
			return; // a connector with nothing of its own to hit
		}
		// Baby entities are never reported by cutsUnsupported.
		if (!entity.isBaby()) {
			ModelSupport.cutsUnsupported(entity.getType(), info.model.getClass());
		}
		// Only living or knocked-down bodies get a painted wound; a corpse hit here leaves
		// nothing.
		if (corpse == null || corpse.knockdown) {
			// Damage 5 gives 0.1 + 0.07 = 0.17. Damage is capped at 10, so the size is at most
			// 0.24, or 0.336 for blades.
			float size = 0.1f + Math.min(p.damage, 10f) * 0.014f;
			if (p.tool == VoxelCarver.Tool.BLADE || p.tool == VoxelCarver.Tool.CHOP
					|| p.tool == VoxelCarver.Tool.SLICE || p.tool == VoxelCarver.Tool.HACK) {
				size *= 1.4f;
			}
			// Bullet wounds scale with the calibre and the partial damage setting.
			if (p.tool == VoxelCarver.Tool.BULLET) {
				size *= CalibreHoles.paintScale(p.calibre);
				float amount = CarveScale.amount((double) VisceralConfig.setting(VisceralConfig.CLIENT.partialDamageAmount));
				size *= GunWoundSize.withinAmount(p.woundSize, amount);
			}
			LivingWounds.addAt(entity, p.point, p.dir, size, p.seared, RenderState.now());
			if (p.tool == VoxelCarver.Tool.BULLET && p.calibre != Calibre.NONE) {
				WoundStreams.bullet(entity, corpse, p.point, p.dir, p.calibre, p.woundSize, null);
			}
		}
	}

	/** Whether p lies within reach of the box b, given as min x, y, z then max x, y, z. */
	static boolean near(@Nullable float[] b, Vector3f p, float reach) {
		if (b == null) return false;
		float dx = Math.max(0, Math.max(b[0] - p.x, p.x - b[3]));
		float dy = Math.max(0, Math.max(b[1] - p.y, p.y - b[4]));
		float dz = Math.max(0, Math.max(b[2] - p.z, p.z - b[5]));
		return dx * dx + dy * dy + dz * dz <= reach * reach;
	}

	/** Whether this hit is the one traced on the client in this thread. */
	private static boolean isClientCut(HitInfo hit) {
		return hit.rayOrigin() != null && CLIENT_TRACED.get() == hit;
	}

	private static final ThreadLocal<HitInfo> CLIENT_TRACED = new ThreadLocal<>();

	/** Whether the carve happening now comes from a searing hit. See {@link #searing()}. */
	private static boolean searing;
	private static final float JOINT_REACH = 5f / 32f;

	private static final float HOLD_REACH = 5f / 32f;

	private static boolean emitRotten;

	static final double TRIM_AFTER = 30;

	private static final int TRIM_EVERY = 100;
	static final int TRIMMED_PER_FRAME = 6;
	private static int trimTicks;

	/**
	 * Carves a swept blade cut through every part it crosses. Returns whether any part
	 * lost voxels.
	 */
	private static boolean applySweep(LivingEntity entity, EntityDamage d, PoseModel info, Map<Object, Matrix4f> world, Pending p, @Nullable Corpse corpse) {
		BladeCut cut = p.cut;
		Vec3 travelWorld = cut.travel();
		if (travelWorld == null || travelWorld.lengthSqr() < 1.0E-8) {
			return false;
		}
		Vector3d cam = new Vector3d(RenderState.cam);

		// The swept blade as camera-space triangles, each with its own direction of travel.
		List<Vector3f[]> trisCam = new ArrayList<>();
		List<Vector3f> travelsCam = new ArrayList<>();
		// Each pair of consecutive samples makes a quad split into two triangles. Both take the
		// same direction, so travelsCam stays index-aligned with trisCam; n samples give 2(n - 1)
		// triangles, and fewer than 2 give none.
		for (int i = 0; i + 1 < cut.bases().size(); i++) {
			Vector3f b0 = rel(cut.bases().get(i), cam);
			Vector3f t0 = rel(cut.tips().get(i), cam);
			Vector3f b1 = rel(cut.bases().get(i + 1), cam);
			Vector3f t1 = rel(cut.tips().get(i + 1), cam);
			trisCam.add(new Vector3f[]{b0, t0, t1});
			trisCam.add(new Vector3f[]{b0, t1, b1});
			// Base-to-tip direction, or the blade's movement where that is degenerate.
			Vector3f into = new Vector3f(t0).sub(b0).add(t1).sub(b1).mul(0.5f);
			Vector3f moved = new Vector3f(b1).add(t1).sub(b0).sub(t0).mul(0.5f);
			Vector3f way = into.lengthSquared() > 1.0e-8f ? into : moved;
			travelsCam.add(way);
			travelsCam.add(way);
		}
		Vector3f travelCam = new Vector3f((float) travelWorld.x, (float) travelWorld.y, (float) travelWorld.z).normalize();

		// Damage starts from the body's material; parts of another material are recomputed in the
		// loop.
		CreatureMaterial mat = Materials.of(entity);
		float damage = p.damage * mat.carve * mat.effect(kindOf(p.tool));
		// Weak hits on anything but flesh leave no mark.
		if (damage < 0.25f && !mat.isFlesh()) {
			return false;
		}
		float force = damage / Math.max(4f, entity.getMaxHealth() * 0.3f);
		// Hacking and chopping leave ragged edges.
		boolean ragged = p.tool == VoxelCarver.Tool.HACK || p.tool == VoxelCarver.Tool.CHOP;
		EdgeQuality.Cut edge = EdgeQuality.cut(cut.clean(), ragged);
		float depth = WeaponWounds.sweepDepth(damage, force, cut.heavy(), p.big, ragged, edge, cut.power());
		boolean alive = corpse == null || corpse.knockdown;
		// One seed for every part the cut crosses.
		int seed = p.seed != 0 ? p.seed : RANDOM.nextInt();
		GoreMaterial gore = material(entity);
		boolean layered = gore.kind() == GoreMaterial.Kind.BLOOD || gore.kind() == GoreMaterial.Kind.ENDER;
		int flesh = layered ? mix(gore.color(), GoreMaterials.fleshTint(gore), 0.55f) : gore.color();

		int crossed = 0;
		// Blob models have no limit on how many parts one sweep carves.
		int most = info.blob ? Integer.MAX_VALUE : (alive ? 4 : 4);
		for (Object part : info.all) {
			if (crossed >= most) {
				break;
			}
			Matrix4f m = world.get(part);
			float[] bounds = info.bounds(part);
			// Skip parts without a box, followers, hidden parts and parts hidden on the corpse.
			if (m == null || bounds == null || info.followerOf.containsKey(part) || !info.isShown(part)) {
				continue;
			}
			if (corpse != null && corpse.hiddenParts.contains(part)) {
				continue;
			}
			// The triangles are rebuilt in each part's local space, because every part has its own
			// matrix.
			Matrix4f inv = new Matrix4f(m).invert();
			List<Vector3f[]> tris = new ArrayList<>(trisCam.size());
			for (Vector3f[] t : trisCam) {
				tris.add(new Vector3f[]{
						inv.transformPosition(t[0], new Vector3f()),
						inv.transformPosition(t[1], new Vector3f()),
						inv.transformPosition(t[2], new Vector3f())});
			}
			// Cheap reject for parts the sweep is nowhere near.
			if (!WeaponWounds.sweepTouches(tris, bounds, 0.0625f)) {
				continue;
			}
			PartState s = d.parts.get(part);
			if (s == null) {
				// The same per-entity limit on carved parts as in carveOne applies here.
				if (d.parts.size() >= mostParts(info)) {
					continue;
				}
				List<CubeGeo> cubes = info.cubeGeometry(part);
				if (cubes.isEmpty()) {
					continue;
				}
				s = newState(entity, info, part, cubes);
				d.parts.put(part, s);
			}
			int total = s.carver.totalCount();
			int carvedOut = Math.max(0, total - s.carver.solidCount() - s.dropped);
			// The cap works as in carveOne: 30% of the part for a living body, none for a corpse.
			int cap = alive ? Math.max(0, (int) (total * 0.3) - carvedOut) : Integer.MAX_VALUE;
			Vector3f travel = inv.transformDirection(travelCam, new Vector3f()).normalize();
			List<Vector3f> travels = new ArrayList<>(travelsCam.size());
			for (Vector3f t : travelsCam) {
				// Per-triangle directions are not renormalised, unlike the overall travel above.
				travels.add(inv.transformDirection(t, new Vector3f()));
			}
			// Sweeps protect only vital parts; the holding-arm rule used in carveOne does not
			// apply.
			int piecesBefore = alive && vital(info, part) ? s.carver.pieceCount() : -1;
			// A part made of another material than the body gets its own depth and colours.
			float partDepth = depth;
			GoreMaterial partGore = gore;
			boolean partLayered = layered;
			int partFlesh = flesh;
			CreatureMaterial own = stuff(entity, info, part);
			if (own != mat) {
				float ownDamage = p.damage * own.carve * own.effect(kindOf(p.tool));
				if (ownDamage < 0.25f && !own.isFlesh()) {
					continue;
				}
				// Depth follows the part's own damage, at most 1.5 times the body's.
				partDepth = depth * Math.min(1.5f, ownDamage / Math.max(0.001f, damage));
				partGore = material(entity, info, part);
				partLayered = partGore.kind() == GoreMaterial.Kind.BLOOD || partGore.kind() == GoreMaterial.Kind.ENDER;
				partFlesh = partLayered ? mix(partGore.color(), GoreMaterials.fleshTint(partGore), 0.55f) : partGore.color();
			}
			fineWounds(entity, d, s, m);
			List<VoxelCarver.Removed> raw = s.carver.sweep(tris, travels, travel,
				edge.thickness(), edge.jitter(), edge.raggedLips(), partDepth, seed, cap);
			List<VoxelCarver.Removed> removed = keepWhole(s, raw, piecesBefore);
			fineDone(s);
			fineLog("sweep " + p.tool, s, m, raw.size(), removed.size(), cap);
			if (removed.isEmpty()) {
				continue;
			}
			crossed++;
			s.dirty = true;
			if (p.seared) {
				VoxelCarver.sear(removed);
			}
			spawnChips(entity, m, cam, removed, travelCam, null, p.tool, p.big, corpse, partLayered,
					part == info.headHint, partFlesh, Math.min(edge.chips(), p.big ? 14 : 10), s.translucent);
			PartState state = s;
			Object cutPart = part;
			boolean cutLayered = partLayered;
			int cutFlesh = partFlesh;
			seared(p.seared, () -> Safe.run("voxel islands",
					() -> afterCarve(entity, info, cutPart, state, m, world, cam, travelCam, corpse, cutLayered, cutFlesh)));
			// The collapse rule matches carveOne: below 40% of a corpse part's voxels.
			if (!alive && s.carver.solidCount() + s.dropped < total * 0.4) {
				corpse.collapsePart(part, new Vector3d(travelCam.x, travelCam.y, travelCam.z));
			}
		}
		return crossed > 0;
	}

	/** Whether the carve running now comes from a searing hit. */
	static boolean searing() {
		return searing;
	}

	/** Runs r with the searing flag set to on, then restores the previous value. */
	private static void seared(boolean on, Runnable r) {
		boolean was = searing;
		searing = on;
		try {
			r.run();
		} finally {
			searing = was;
		}
	}

	/**
	 * Whether the part is the head, the torso, or one of the head's ancestors. The head's
	 * parent chain is walked at most 32 steps.
	 */
	static boolean vital(PoseModel info, Object part) {
		if (part == info.headHint || part == info.torsoHint) return true;
		Object head = info.headHint;
		int guard = 0;
		// The 32-step guard ends the walk if the parent map loops.
		for (Object x = head == null ? null : info.parent.get(head); x != null && guard < 32; x = info.parent.get(x), guard++) {
			if (x == part) return true;
		}
		return false;
	}

	/**
	 * Returns the removed voxels minus those the carver puts back to keep the part from
	 * splitting into more pieces than it had. A negative piecesBefore turns this off.
	 */
	private static List<VoxelCarver.Removed> keepWhole(PartState s, List<VoxelCarver.Removed> removed, int piecesBefore) {
		if (piecesBefore < 0 || removed.isEmpty()) return removed;
		List<VoxelCarver.Removed> back = s.carver.unsever(removed, Math.max(1, piecesBefore));
		if (back.isEmpty()) return removed;
		Set<VoxelCarver.Removed> put = new HashSet<>(back);
		List<VoxelCarver.Removed> kept = new ArrayList<>(removed.size());
		for (VoxelCarver.Removed r : removed) {
			if (!put.contains(r)) kept.add(r);
		}
		return kept;
	}

	/**
	 * Subtracts in double before narrowing to float, so large world coordinates keep precision
	 * near the camera.
	 */
	private static Vector3f rel(Vec3 v, Vector3d cam) {
		return new Vector3f((float) (v.x - cam.x), (float) (v.y - cam.y), (float) (v.z - cam.z));
	}

}
