/*
 * Drives short spring-damped wince rotations of a living entity's body parts after it is hit. add
 * queues a Reaction in a per-entity list with an initial angular velocity, and keeps at most three
 * per entity. update integrates every reaction's angle and drops those older than DURATION. apply
 * runs per render: on its first call for a reaction it resolves the part, secondary and torque
 * axis from the current pose, then writes the rotations into the model. Reactions are created only
 * through add, and clear empties the shared map.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.BluntMath;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.PartHint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class HitReactions {
	/**
	 * DAMPING is 2·sqrt(STIFFNESS), the critical value for a unit-inertia spring, so a kicked
	 * angle returns without overshooting; MAX_KICK caps the starting angular velocity, and
	 * DURATION is measured in the same units as the now values passed to add.
	 */
	private static final double STIFFNESS = 170, DAMPING = 2 * Math.sqrt(STIFFNESS), DURATION = 1, MAX_KICK = 7;

	/**
	 * One hit's state: angle and angVel are integrated by update, while part, secondary and axis
	 * stay unset until apply resolves them against a pose; stiffness multiplies the spring and
	 * secondaryShare scales how far the secondary part follows.
	 */
	private static final class Reaction {
		final Vector3d hitPoint, dir, axis = new Vector3d();
		final PartHint hint;
		final double born;
		double yawAtHit, angle, angVel;               // yawAtHit: body yaw when the axis was resolved
		Object part, secondary;
		double secondaryShare = .5;
		double bluntWeight, stiffness = 1;
		boolean resolved;

		Reaction(Vector3d hitPoint, Vector3d dir, PartHint hint, double kick, double born) {
			this.hitPoint = hitPoint;
			this.dir = dir;
			this.hint = hint;
			this.angVel = kick;
			this.born = born;
		}
	}

	private static final Map<LivingEntity, List<Reaction>> ACTIVE = EntityKeys.weakMap();
	static final double STATUE_SPRING = 9.0;
	static final double STATUE_KICK = 0.35;

	private HitReactions() {}

	static void add(LivingEntity entity, HitInfo hit, double deltaV, double now) { add(entity, hit, deltaV, now, 0); }

	/** @param bluntWeight how heavy/blunt the blow was. The kick grows with it
	 *  ({@link BluntMath#reactionKick}), and a head hit drags the torso along by
	 *  {@link BluntMath#torsoFollow}. Zero keeps a plain single-joint wince. */
	static void add(LivingEntity entity, HitInfo hit, double deltaV, double now, double bluntWeight) {
		Vector3d dir = new Vector3d(hit.direction().x, hit.direction().y, hit.direction().z);
		// A zero or non-finite direction can give no torque axis, so nothing is queued.
		if (!dir.isFinite() || dir.lengthSquared() < 1e-8) return;
		dir.normalize();
		double s = HitReactionMath.scale(VisceralConfig.CLIENT.hitReactionStrength.get(), hit.damage(), deltaV, ReactionMass.of(entity));
		// The kick is twice deltaV, capped by MAX_KICK (scaled by reactionKick for blunt blows),
		// then scaled: deltaV 2 gives min(4, 7)·s, deltaV 5 gives min(10, 7)·s.
		double kick = Math.min(deltaV * 2, MAX_KICK * (bluntWeight > 0 ? BluntMath.reactionKick(bluntWeight) : 1)) * s;
		if (kick < .001) return;

		List<Reaction> list = ACTIVE.computeIfAbsent(entity, e -> new ArrayList<>());
		if (list.size() >= 3) { // cap the list by evicting the smallest *current* reaction, not the oldest
			Reaction least = list.get(0);
			// Compares magnitudes, so a reaction swung negative counts by size; on a tie the
			// earliest in the list is evicted.
			for (Reaction r : list) if (Math.abs(r.angle) < Math.abs(least.angle)) least = r;
			list.remove(least);
		}
		Reaction reaction = new Reaction(new Vector3d(hit.point().x, hit.point().y, hit.point().z), dir, hit.hint(), kick, now);
		// Negative weights clamp to zero, which resolve treats as no torso drag.
		reaction.bluntWeight = Math.max(0, bluntWeight);
		list.add(reaction);
	}

	/** A weaker kick on a stiffer spring, so the part snaps back instead of swinging on a loose recoil
	 *  arc; it moves no secondary part. */
	static void addStiff(LivingEntity entity, HitInfo hit, double deltaV, double now) {
		// The tail is remembered by identity because add may return without queuing; only a newly
		// appended reaction differs from it, so the stiff settings never land on an older one.
		List<Reaction> before = ACTIVE.get(entity);
		Reaction last = before != null && !before.isEmpty() ? before.get(before.size() - 1) : null;
		add(entity, hit, deltaV * STATUE_KICK, now, 0);
		List<Reaction> list = ACTIVE.get(entity);
		if (list != null && !list.isEmpty() && list.get(list.size() - 1) != last) {
			Reaction r = list.get(list.size() - 1);
			// A 9× spring with damping scaled by sqrt(9) = 3 stays critically damped, settling in
			// about a third of the time.
			r.stiffness = STATUE_SPRING;
			r.secondaryShare = 0;
		}
	}

	static void update(double dt) {
		double now = RenderState.frameTime;
		for (Iterator<List<Reaction>> it = ACTIVE.values().iterator(); it.hasNext(); ) {
			List<Reaction> list = it.next();
			list.removeIf(r -> now - r.born > DURATION);
			if (list.isEmpty()) { it.remove(); continue; }
			// Substeps of at most 4 ms keep the explicit integration stable at the stiffer spring:
			// dt 0.05 gives ceil(12.5) = 13 steps of about 3.85 ms.
			int steps = Math.max(1, (int) Math.ceil(dt / .004));
			double h = dt / steps;
			for (Reaction r : list)
				for (int i = 0; i < steps; i++) { // spring returns freely; only the kick energises it
					// Scaling damping by the square root of the stiffness multiplier keeps every
					// reaction critically damped.
					double acc = -STIFFNESS * r.stiffness * r.angle - DAMPING * Math.sqrt(r.stiffness) * r.angVel;
					// Velocity is updated before the angle, and the angle then uses the new
					// velocity, which keeps the oscillator from gaining energy each step.
					r.angVel += acc * h;
					r.angle += r.angVel * h;
				}
		}
	}

	static void apply(LivingEntity entity, PoseModel info, Matrix4f entityFrame) {
		List<Reaction> list = ACTIVE.get(entity);
		if (list == null || list.isEmpty()) return;
		PoseRestore.saveOnce(info);
		PoseRestore.markPosed(info);
		Map<Object, Matrix4f> world = PoseWorldCache.get(entity, info, entityFrame);
		// The interpolated body yaw is used to carry each stored axis along as the body turns
		// after the hit.
		double yaw = Mth.rotLerp(RenderState.partialTick, entity.yBodyRotO, entity.yBodyRot);
		Set<Object> held = GunHold.heldArms(entity, info); // never twitch a held arm

		for (Reaction r : list) {
			// Resolution waits for the first render because it needs the world matrices and the
			// camera position; the yaw at that moment is the reference followBody rotates from.
			if (!r.resolved) { resolve(r, info, world, held); r.yawAtHit = yaw; }
			double[] a = HitReactionMath.followBody(new double[]{r.axis.x, r.axis.y, r.axis.z}, r.yawAtHit, yaw);
			Vector3d axis = new Vector3d(a[0], a[1], a[2]);
			// Held arms are also excluded in nearestPart, but a head-hint part or a secondary can
			// still be held, so both are checked again here.
			if (!GunHold.holds(held, r.part)) rotate(info, r.part, world, axis, r.angle);
			if (!GunHold.holds(held, r.secondary)) rotate(info, r.secondary, world, axis, r.angle * r.secondaryShare);
		}
	}

	private static void resolve(Reaction r, PoseModel info, Map<Object, Matrix4f> world, Set<Object> held) {
		r.resolved = true;
		// The hit point is offset by the camera position before it is compared with positions
		// taken from world.
		Vector3f point = new Vector3f((float) (r.hitPoint.x - RenderState.cam.x), (float) (r.hitPoint.y - RenderState.cam.y), (float) (r.hitPoint.z - RenderState.cam.z));
		// Head hits go straight to headHint when one exists; other hits take the nearest part,
		// skipping headHint when the hint excludes the head; either result passes through
		// info.turner.
		r.part = info.turner(r.hint == PartHint.HEAD && info.headHint != null ? info.headHint : nearestPart(info, world, point, r.hint.excludesHead() ? info.headHint : null, held));
		// With no part the axis stays zero and rotate returns at once for the null part, so the
		// reaction just ages out.
		if (r.part == null) return;

		Vector3f pivot = world.get(r.part).transformPosition(info.turnPoint(r.part, new Vector3f()));
		double[] lever = {point.x - pivot.x, point.y - pivot.y, point.z - pivot.z};
		double[] centre = null;
		float[] b = info.bounds(r.part);
		if (b != null) {
			// The bounds store a min corner in b[0..2] and a max corner in b[3..5], so half their
			// sum is the box centre; it is then moved to world space and made relative to the
			// pivot.
			Vector3f mid = world.get(r.part).transformPosition(new Vector3f(b[0] + b[3], b[1] + b[4], b[2] + b[5]).mul(.5f));
			centre = new double[]{mid.x - pivot.x, mid.y - pivot.y, mid.z - pivot.z};
		}
		double[] axis = HitReactionMath.torqueAxis(lever, centre, new double[]{r.dir.x, r.dir.y, r.dir.z});
		r.axis.set(axis[0], axis[1], axis[2]);
		// A torso hit drags the head at the default share of .5; a blunt head hit instead drags
		// the torso by torsoFollow. addStiff's share of zero keeps any secondary still.
		if (info.torsoHint != null && r.part == info.turner(info.torsoHint)) r.secondary = info.turner(info.headHint);
		else if (r.bluntWeight > 0 && info.headHint != null && r.part == info.turner(info.headHint) && info.torsoHint != null) {
			r.secondary = info.turner(info.torsoHint); // a heavy blow jars the neck and drags the chest
			r.secondaryShare = BluntMath.torsoFollow(r.bluntWeight);
		}
	}

	/**
	 * Picks the candidate whose bounding-box centre is closest by squared distance, keeping the
	 * first on ties; returns null when no part qualifies.
	 */
	private static Object nearestPart(PoseModel info, Map<Object, Matrix4f> world, Vector3f point, Object skip, Set<Object> held) {
		Object nearest = null;
		double best = Double.MAX_VALUE;
		for (Object p : info.all) {
			float[] b = info.bounds(p);
			if (b == null || p == skip || GunHold.holds(held, p) || !info.isShown(p)) continue;   // unbounded, skipped, held or hidden
			if (info.followerOf.containsKey(p)) continue;                                          // parts that follow another part
			if (PoseModel.wornOnHead(info.nameOf(p))) continue;                                   // pieces worn on the head
			Vector3f local = new Vector3f(b[0] + b[3], b[1] + b[4], b[2] + b[5]).mul(.5f);
			Vector3f center = world.get(p).transformPosition(local, new Vector3f());
			double d = center.distanceSquared(point);
			if (d < best) { best = d; nearest = p; }
		}
		return nearest;
	}

	/**
	 * Moves the world axis into the part's frame by the inverse of its world rotation, then
	 * rotates the local matrix about turnPoint (translate, rotate, translate back) so the pivot
	 * stays fixed; angles below 1e-4 are skipped.
	 */
	private static void rotate(PoseModel info, Object part, Map<Object, Matrix4f> world, Vector3d axisWorld, double angle) {
		if (part == null || Math.abs(angle) < 1e-4) return;
		Matrix4f m = world.get(part);
		if (m == null) return;
		Quaternionf partRot = PoseMath.rotationOf(m, new Quaternionf());
		Vector3f localAxis = partRot.conjugate().transform(new Vector3f((float) axisWorld.x, (float) axisWorld.y, (float) axisWorld.z));
		Matrix4f local = info.localMatrix(part, new Matrix4f());
		Vector3f at = info.turnPoint(part, new Vector3f());
		local.translate(at).rotate((float) angle, localAxis.normalize()).translate(-at.x, -at.y, -at.z);
		info.writeTurned(part, local);
	}

	static void clear() { ACTIVE.clear(); }
}
