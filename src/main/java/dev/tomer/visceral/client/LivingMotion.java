/*
 * Adds spring-driven secondary motion to a living entity's model each frame: the body's turn rate
 * and forward acceleration set targets for four damped springs (head, nod, arms, tail), and a hard
 * landing kicks the nod and arm springs. Per-entity state lives in STATES and is created on the
 * first apply, so the first frame only records the time. The springs integrate in sub-steps of at
 * most 0.005 s. Their angles are then written as rotations onto the head, arm and tail parts of
 * the PoseModel, and followers copy the result. Arm and tail part lists are found once per model
 * and cached; clear() drops all spring state.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.client.skeleton.ModelInfo;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.config.VisceralConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Spring-driven secondary motion for living models:
 *
 * <ul>
 *   <li><b>head</b> — turns against the body's yaw rate and nods on landing.
 *   <li><b>arms</b> — sway with the forward acceleration.
 *   <li><b>tail</b> — swings against the body's yaw rate.
 * </ul>
 *
 * The springs integrate in fixed sub-steps, so the motion does not depend on
 * the frame rate.
 */
public final class LivingMotion {
	/** Beyond 32 blocks from the camera no motion is applied. */
	private static final double RANGE_SQ = 1024.0;

	/**
	 * A damped spring, stepped with semi-implicit Euler: speed is updated first and the new speed
	 * moves the angle. For example, angle 0, speed 0, target 0.1, stiffness 70 and h 0.005 give
	 * speed 0.035 and angle 0.000175 after one step.
	 */
	private static final class Spring {
		double angle, speed;

		void step(double target, double stiffness, double damping, double h) {
			speed += (stiffness * (target - angle) - damping * speed) * h;
			angle += speed * h;
		}
	}

	private static final class State {
		final Spring head = new Spring(), nod = new Spring(), arms = new Spring(), tail = new Spring();
		/**
		 * A time of -1 means no frame has been seen yet, and a NaN lastForward means there is no
		 * earlier forward sample to difference against.
		 */
		double time = -1, lastForward = Double.NaN;
		int lastTick = -1;
		double accel, turn;
		boolean wasOnGround = true;
		double fallSpeed;
	}

	/**
	 * Spring state per entity, created on the first apply and emptied only by clear().
	 */
	private static final Map<LivingEntity, State> STATES = EntityKeys.weakMap();

	private LivingMotion() {
	}

	/**
	 * Apply head turn, nod, arm swing, and tail motion for this frame.
	 * Modifies {@code info}'s bone matrices in place.
	 */
	static void apply(LivingEntity entity, PoseModel info) {
		if (!VisceralConfig.CLIENT.livingMotion.get()) return;
		if (entity.distanceToSqr(RenderState.cam.x, RenderState.cam.y, RenderState.cam.z) > RANGE_SQ) return;
		if (!entity.isAlive()) return;

		State s = STATES.computeIfAbsent(entity, e -> new State());
		double now = RenderState.frameTime;
		// The first frame gives dt 0, records the time and returns. Larger gaps are capped at 0.1
		// s, so a 0.3 s pause steps the springs by only 0.1 s and marks the sample stale.
		double dt = s.time < 0 ? 0 : Math.min(now - s.time, 0.1);
		s.time = now;
		// This also catches a repeated frame time or a clock that went backwards.
		if (dt <= 0) return;
		boolean stale = dt >= 0.1;

		// Body turn rate in radians per second.
		double yawRate = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO) * 20 * Mth.DEG_TO_RAD;
		// Movement is measured relative to body facing, not the world axes.
		float yaw = entity.yBodyRot * Mth.DEG_TO_RAD;
		// Position change per tick times 20 ticks per second gives blocks per second.
		double vx = (entity.getX() - entity.xo) * 20, vz = (entity.getZ() - entity.zo) * 20;
		double vy = (entity.getY() - entity.yo) * 20;
		// Remotely, entities with tracked deltas take their horizontal speed
		// from the delta movement instead of the position change.
		boolean online = ClientNet.remote() && entity.getType().trackDeltas();
		if (online) {
			Vec3 motion = entity.getDeltaMovement();
			vx = MotionInputs.fromMotion(motion.x, entity.onGround()) * 20;
			vz = MotionInputs.fromMotion(motion.z, entity.onGround()) * 20;
		}
		// Signed speed along the body's facing.
		double forward = vx * -Mth.sin(yaw) + vz * Mth.cos(yaw);

		// Acceleration and turn are updated once per entity tick, not per frame.
		if (entity.tickCount != s.lastTick) {
			// The acceleration estimate restarts when there is no previous forward speed or the
			// frame gap was stale, instead of differencing across the gap.
			s.accel = MotionInputs.nextAccel(s.accel, forward, s.lastForward, Double.isNaN(s.lastForward) || stale);
			s.lastForward = forward;
			s.lastTick = entity.tickCount;
			// For remote tracked entities the turn rate is eased across ticks, and that eased
			// value replaces the raw rate for this frame's spring targets.
			s.turn = online ? MotionInputs.easeTurn(s.turn, yawRate) : yawRate;
		}
		if (online) yawRate = s.turn;

		// Landing kicks the nod and arm springs in proportion to the fall speed.
		boolean onGround = entity.onGround();
		// Remembers the latest downward speed while airborne, so the value is still there on the
		// frame the entity touches ground.
		if (!onGround && vy < 0) s.fallSpeed = -vy;
		// Only a transition from air to ground kicks the springs. A fall speed of 10 gives hit 10,
		// adding 3.5 to the nod speed and subtracting 3 from the arm speed. Speeds above 20 count
		// as 20.
		if (onGround && !s.wasOnGround && s.fallSpeed > 4.0) {
			double hit = Math.min(s.fallSpeed, 20.0);
			s.nod.speed += hit * 0.35;
			s.arms.speed -= hit * 0.3;
			s.fallSpeed = 0;
		}
		s.wasOnGround = onGround;

		// A 16 ms frame gives ceil(3.2) = 4 steps of 0.004 s, and the 0.1 s cap gives 20 steps of
		// 0.005 s.
		int steps = Math.max(1, (int) Math.ceil(dt / 0.005));
		double h = dt / steps;
		for (int i = 0; i < steps; i++) {
			// The head leans against the turn. A yaw rate of 3 rad/s sets a target of -0.24 rad,
			// and the target never goes past ±0.4 rad.
			s.head.step(clamp(-yawRate * 0.08, 0.4), 70, 11, h);
			// The nod has no target of its own: it only rings from the
			// landing kick above.
			s.nod.step(0, 90, 10, h);
			// The arm target is 0.025 rad per unit of acceleration, held within ±0.45 rad.
			s.arms.step(clamp(s.accel * 0.025, 0.45), 45, 7, h);
			s.tail.step(clamp(-yawRate * 0.15, 0.6), 30, 5, h);
		}

		// Skip the pose work while every spring is at rest.
		if (Math.abs(s.head.angle) < 1.0E-3 && Math.abs(s.nod.angle) < 1.0E-3 && Math.abs(s.arms.angle) < 1.0E-3
				&& Math.abs(s.tail.angle) < 1.0E-3) return;

		// The two model kinds rotate with opposite signs.
		double sign = info instanceof ModelInfo ? 1 : -1;
		// Called before any part of info is written.
		PoseRestore.saveOnce(info);
		// Parts that moved, by identity.
		Set<Object> moved = Collections.newSetFromMap(new IdentityHashMap<>());

		if (info.headHint != null) {
			Object head = info.turner(info.headHint);
			rotate(info, head, sign * s.nod.angle, sign * s.head.angle);
			moved.add(head);
		}

		// Arms held by GunHold keep their pose.
		Set<Object> held = GunHold.heldArms(entity, info);
		for (Object arm : arms(info)) {
			if (GunHold.holds(held, arm)) continue;
			rotate(info, arm, sign * s.arms.angle, 0);
			moved.add(arm);
		}
		for (Object tail : tails(info)) {
			swing(info, tail, sign * s.tail.angle);
			moved.add(tail);
		}

		// Followers copy the local matrix of a part that moved.
		for (var f : info.followerOf.entrySet()) {
			if (moved.contains(f.getValue())) {
				info.writeLocal(f.getKey(), info.localMatrix(f.getValue(), new Matrix4f()));
			}
		}
	}

	/**
	 * Limits v to the symmetric range from -max to max.
	 */
	private static double clamp(double v, double max) {
		return Math.max(-max, Math.min(max, v));
	}

	/** Pitch then yaw about the limb's own pivot. */
	private static void rotate(PoseModel info, Object part, double pitch, double yaw) {
		// Near-zero angles skip the matrix work and leave the part untouched.
		if (Math.abs(pitch) < 1.0E-4 && Math.abs(yaw) < 1.0E-4) return;
		Matrix4f local = info.turnedAboutPivot(part, info.localMatrix(part, new Matrix4f()),
				new Matrix4f().rotationY((float) yaw).rotateX((float) pitch));
		info.writeTurned(part, local);
	}

	/** Yaw about the part's pivot, applied on top of its local matrix. */
	private static void swing(PoseModel info, Object part, double yaw) {
		if (Math.abs(yaw) < 1.0E-4) return;
		Matrix4f local = info.localMatrix(part, new Matrix4f());
		Vector3f pivot = local.transformPosition(info.pivot(part, new Vector3f()));
		// Translates the pivot to the origin, yaws, translates back, then multiplies onto the
		// existing local matrix. The yaw is therefore taken about the pivot after the part's
		// current transform has placed it.
		Matrix4f swung = new Matrix4f().translation(pivot).rotateY((float) yaw)
				.translate(-pivot.x, -pivot.y, -pivot.z).mul(local);
		info.writeLocal(part, swung);
	}

	/**
	 * Part lists keyed by model, found on first use and reused for every later frame.
	 */
	private static final Map<PoseModel, List<Object>> ARMS = new WeakHashMap<>();
	private static final Map<PoseModel, List<Object>> TAILS = new WeakHashMap<>();

	private static List<Object> arms(PoseModel info) {
		return ARMS.computeIfAbsent(info, m -> find(m, "arm"));
	}

	private static List<Object> tails(PoseModel info) {
		return TAILS.computeIfAbsent(info, m -> find(m, "tail"));
	}

	/**
	 * Keeps parts whose lower-case name contains the word, leaving out armor names, followers, and
	 * any part with an ancestor already kept. An ancestor counts only if it came earlier in
	 * info.all. So with "left_arm" kept, a child "left_arm_lower" is skipped, and "armor_chest"
	 * never matches.
	 */
	private static List<Object> find(PoseModel info, String word) {
		List<Object> out = new ArrayList<>();
		for (Object p : info.all) {
			String n = info.nameOf(p).toLowerCase(Locale.ROOT);
			if (!n.contains(word) || n.contains("armor") || n.contains("armour")) continue;
			// Followers are moved by the cascade in apply.
			if (info.followerOf.containsKey(p)) continue;
			// Skip matches nested under one already kept.
			Object parent = info.parent.get(p);
			boolean under = false;
			for (Object x = parent; x != null; x = info.parent.get(x)) {
				if (out.contains(x)) { under = true; break; }
			}
			if (!under) out.add(p);
		}
		return out;
	}

	static void clear() {
		STATES.clear();
	}
}
