/*
 * Turns a held thing's mass and the carrier's strength into a felt weight, then derives speed
 * caps, spring rates, dips and throw speeds from it through one power curve. The other methods are
 * stateless helpers for hold distance, easing, release kicks and body posing. Nothing here keeps
 * state. Methods either return new vectors or step the vectors passed to them in place
 * (followDrawn, smoothHand, calm), so callers own those vectors between frames. Most inputs are
 * floored (reach at 0.001, mass at 1, dt at 0), so a zero or negative argument never divides by
 * zero.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.physics.HandShare;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.size.SizeMath;

import java.util.List;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3f;

/** The grab's feel as pure, Minecraft-free math: how hard things pull, how far they are held, how they lag behind. */
public final class GrabMath {
    private GrabMath() {
    }

    /** Felt weight at which the speed curve sits at its base value. */
    private static final double REFERENCE = 68.0;
    /** How steeply speeds fall off as felt weight rises. */
    private static final double STEEP = 1.2;
    /** Hold distance bounds, in multiples of reach. */
    static final double MIN_HOLD = 1.2;
    /**
     * Upper hold bound, which also caps nearHold and backOut; together with MIN_HOLD, a reach of 3
     * allows holds from 3.6 to 9.
     */
    static final double MAX_HOLD = 3.0;
    static final double LEASH_PAST = 1.5;
    /** Closest a held thing may be pulled in, in multiples of reach. */
    static final double NEAR_HOLD = 0.3;
    /** Most distance eased back per second, in multiples of reach. */
    static final double BACK_OUT_SPEED = 0.8;
    /** Rate at which the distance eases back toward its goal, per second. */
    static final double BACK_OUT_RATE = 1.5;
    /** Seconds of standing still before the linger share starts to rise. */
    static final double LINGER_SECONDS = 1.5;
    /** Seconds a fresh grip takes to reach its full hold. */
    static final double HOLD_IN = 0.22;
    /** Share of the hold a fresh grip starts with. */
    static final double HOLD_START = 0.3;
    /** Length of the dip right after a grab, in seconds. */
    static final double HEFT_SECONDS = 0.35;
    /** Spring rate of the drawn follower. */
    static final double DRAWN_OMEGA = 14.0;
    static final double DRAWN_SNAP = 1.5;
    /** Time constant of the kept pace, in seconds. */
    static final double PACE_SMOOTH = 0.15;
    static final double GRIP_DAMP = 6.0;
    /** Seconds of charging for a full-power throw. */
    static final double CHARGE_SECONDS = 0.6;
    static final double MOST_STIFF_CARRY = 100.0;
    /** Top speed a release may leave a body with. */
    static final double MOST_RELEASE = 60.0;
    /** Time constant of the hand smoothing, in seconds. */
    static final double HAND_SMOOTH = 0.04;
    /** How fast a held body's motion relative to the hand and its spin bleed off, per second. */
    static final double CALM_RATE = 7.0;

    /** How heavy a thing feels: its mass divided by how hard it is carried. */
    static double felt(double mass, double carry) {
        // Mass is floored at 1 and carry at 0.1, so a zero carry gives ten times the mass rather
        // than infinity; mass 136 at carry 2 feels like 68, the reference.
        return Math.max(1.0, mass) / Math.max(0.1, carry);
    }

    /**
     * Equals 1 at REFERENCE and falls as felt weight rises: felt 136 gives 0.5^1.2, about 0.435;
     * felt below 1 is read as 1, so the curve tops out at 68^1.2.
     */
    private static double curve(double felt) {
        return Math.pow(REFERENCE / Math.max(1.0, felt), STEEP);
    }

    /** Top speed when following, per unit of reach. */
    static double followSpeed(double felt) {
        // Three times the curve, held within 0.8 to 9: felt 68 gives 3 and felt 136 about 1.31.
        return Math.max(0.8, Math.min(9.0, 3.0 * curve(felt)));
    }

    /** Lifting costs more than carrying, so it tops out slower for heavy things. */
    static double liftSpeed(double felt) {
        // The extra factor 30/felt is clamped to 0.25 through 1, so only felt weights above 30
        // lift slower than they follow; at felt 136 it hits the 0.25 floor, giving about 0.33.
        return followSpeed(felt) * Math.max(0.25, Math.min(1.0, 30.0 / Math.max(1.0, felt)));
    }

    /** Throw speed. Heavier things launch slower. */
    static double tossSpeed(double felt) {
        // Four times the curve within 1 to 16, so felt 68 throws at 4.
        return Math.max(1.0, Math.min(16.0, 4.0 * curve(felt)));
    }

    /** Throw speed adjusted for body scale, never below 1. */
    static double tossSpeed(double felt, double scale) {
        // The floor of 1 is applied again after SizeMath scales the speed, whatever that scaling
        // returns.
        return Math.max(1.0, SizeMath.throwSpeed(tossSpeed(felt), scale));
    }

    /** Clamps a hold distance between the shortest and the longest hold for this reach. */
    static double holdDistance(double dist, double reach) {
        // Reach is floored so a zero reach still gives a tiny positive band; at reach 3 any
        // distance is clamped into 3.6 to 9.
        double k = Math.max(0.001, reach);
        return Math.max(MIN_HOLD * k, Math.min(MAX_HOLD * k, dist));
    }

    /** Like holdDistance, but with the near floor. A non-finite distance falls back to the shortest hold. */
    public static double nearHold(double dist, double reach) {
        double k = Math.max(0.001, reach);
        // The floor here is NEAR_HOLD rather than MIN_HOLD, so at reach 3 a hold may come in to
        // 0.9; NaN or infinity becomes 3.6 before clamping.
        return Math.max(NEAR_HOLD * k, Math.min(MAX_HOLD * k, Double.isFinite(dist) ? dist : MIN_HOLD * k));
    }

    /** At least the floor, otherwise the previous distance capped at the longest hold. A non-finite previous distance
     *  counts as the shortest hold. */
    public static double backOut(double floor, double prev, double reach) {
        double k = Math.max(0.001, reach);
        // The floor wins over the cap: if floor is above MAX_HOLD times reach, floor comes back
        // unchanged.
        return Math.max(floor, Math.min(Double.isFinite(prev) ? prev : MIN_HOLD * k, MAX_HOLD * k));
    }

    /** Eases a distance toward the floor, with the step capped per second by reach. Snaps to the floor when close. */
    public static double easeBack(double eased, double floor, double reach, double dt) {
        double k = Math.max(0.001, reach);
        // gap is signed, so easing works in both directions.
        double gap = floor - eased;
        double cap = BACK_OUT_SPEED * k * Math.max(0.0, dt);
        // An exponential approach limited by cap. For eased 2, floor 4, reach 1 and dt 0.05, the
        // step is 2 × (1 − e^−0.075) ≈ 0.145, capped to 0.04, so next is 2.04.
        double step = Math.max(-cap, Math.min(cap, gap * (1.0 - Math.exp(-BACK_OUT_RATE * Math.max(0.0, dt)))));
        double next = eased + step;
        // Snapping within a thousandth of reach stops the exponential tail from creeping on
        // without end.
        return Math.abs(floor - next) < 0.001 * k ? floor : next;
    }

    /** Smoothstep share that starts rising after LINGER_SECONDS of standing still and takes long enough to cover the
     *  way at back-out speed. */
    static double lingerShare(double stillSeconds, double way, double reach) {
        // Drop time is the way divided by the back-out speed, at least 0.6 s; a way of 1.6 at
        // reach 1 takes 2 s.
        double dropSeconds = Math.max(0.6, way / (BACK_OUT_SPEED * Math.max(0.001, reach)));
        double s = Math.max(0.0, Math.min(1.0, (stillSeconds - LINGER_SECONDS) / dropSeconds));
        // Smoothstep of s: after 2.5 s standing still with that 2 s drop, s is 0.5 and the share
        // is 0.5.
        return s * s * (3.0 - 2.0 * s);
    }

    /** Real distance past which a held thing slips. */
    static double leash(double reach) {
        // Four and a half times reach, so at reach 3 a thing slips past 13.5.
        return 4.5 * Math.max(0.001, reach);
    }

    static boolean slips(double realDistance, double reach) {
        // Strictly past the leash: a distance exactly at it still holds, and a NaN distance never
        // slips.
        return realDistance > leash(reach);
    }

    /** Ramps a fresh grip's hold from HOLD_START to full over HOLD_IN seconds. */
    static double holdRamp(double sinceGrip) {
        // Elapsed time is divided by HOLD_IN and shaped by GetUpStages.ease before it scales the
        // remaining 0.7 of the hold.
        return HOLD_START + (1.0 - HOLD_START) * GetUpStages.ease(sinceGrip / HOLD_IN);
    }

    /** Follow spring rate, slower for heavier things. */
    static double lagOmega(double felt) {
        // 24 divided by 1 plus felt/80: felt 0 gives 24, felt 80 gives 12, and from felt 400 up
        // the floor of 4 holds.
        return Math.max(4.0, 24.0 / (1.0 + Math.max(0.0, felt) / 80.0));
    }

    /** Felt weight of a living thing from its strength ratio. */
    static double livingFelt(double ratio) {
        // A ratio of 1 feels like 68, the curve's reference, and a ratio of 0.5 like 136; the
        // ratio is floored at 0.05, so felt weight tops out at 1360.
        return 68.0 / Math.max(0.05, ratio);
    }

    /** One smooth-damp step of pos and vel toward a target. dt in seconds, omega the spring rate. */
    static void smoothDamp(Vector3d pos, Vector3d vel, Vector3d target, double omega, double dt) {
        HandShare.smoothDamp(pos, vel, target, omega, dt);
    }

    /** One drawn follower step toward dest, led by the smoothed pace. Snaps to dest when too far off or not finite.
     *  dt is clamped so a long frame doesn't overshoot. */
    static void followDrawn(Vector3d pos, Vector3d lead, Vector3d tot, Vector3d dest, Vector3d destVelTick, double dt) {
        // dt is kept within 0 to 0.1 s, so one long or negative frame can't overshoot or reverse
        // the follower.
        double step = Math.max(0.0, Math.min(0.1, dt));
        // A squared distance over 2.25 means more than 1.5 apart. Then pos jumps to dest, the lead
        // is cleared, and the pace resets to dest's velocity, or to zero if that is not finite.
        if (!pos.isFinite() || !lead.isFinite() || pos.distanceSquared(dest) > 2.25) {
            pos.set(dest);
            lead.zero();
            tot.set(destVelTick.isFinite() ? destVelTick : new Vector3d());
            return;
        }
        if (destVelTick.isFinite()) {
            // The pace moves toward dest's velocity with time constant PACE_SMOOTH: a step of 0.05
            // covers 1 − e^−1/3, about 28%. A non-finite velocity leaves the pace as it was.
            tot.lerp(destVelTick, 1.0 - Math.exp(-step / PACE_SMOOTH));
        }
        // The spring aims a small multiple of the kept pace ahead of dest, so a moving target is
        // led rather than trailed.
        Vector3d send = new Vector3d(tot).mul(0.14285714285714285).add(dest);
        smoothDamp(pos, lead, send, DRAWN_OMEGA, step);
    }

    /** Interpolates between two timed points at the given time, clamped to the span. A span too short or a non-finite
     *  time gives the end point. The result goes into out. */
    static Vector3d spanAt(Vector3d from, double fromTime, Vector3d to, double toTime, double at, Vector3d out) {
        double span = toTime - fromTime;
        // Example: fromTime 0, toTime 0.1 and at 0.05 give s 0.5; times past either end clamp to 0
        // or 1.
        double s = span > 1.0e-6 && Double.isFinite(at) ? Math.max(0.0, Math.min(1.0, (at - fromTime) / span)) : 1.0;
        // The three-argument JOML lerp writes into out and leaves from unchanged.
        return from.lerp(to, s, out);
    }

    /** A short dip right after a grab: heavy things dip deeper. */
    static double heft(double sinceGrip, double felt) {
        // Outside the first HEFT_SECONDS, including at a negative time, there is no dip.
        if (sinceGrip < 0 || sinceGrip >= HEFT_SECONDS) return 0.0;
        // Depth grows by 0.0012 per unit of felt weight from 0.03, capped at 0.12 from felt 75 on;
        // felt 50 gives 0.09.
        double depth = Math.min(0.12, 0.03 + Math.max(0.0, felt) * 0.0012);
        // Half a sine wave: zero at the grab, deepest midway at 0.175 s, and back to zero at 0.35
        // s.
        return -depth * Math.sin(Math.PI * sinceGrip / HEFT_SECONDS);
    }

    /** How hard a toss leaves your hands, from 0.4 uncharged up to full after CHARGE_SECONDS. */
    static double chargePower(double held) {
        // 0.4 plus a share of 0.6, shaped by GetUpStages.ease of the held fraction of
        // CHARGE_SECONDS.
        return 0.4 + 0.6 * GetUpStages.ease(held / CHARGE_SECONDS);
    }

    /** Strain from 0 to 1 as felt weight rises past 20. */
    static double strain(double felt) {
        // Linear from felt 20 to 120, so felt 70 gives 0.5.
        return Math.max(0.0, Math.min(1.0, (felt - 20.0) / 100.0));
    }

    /** How much carrying a weight slows you down. */
    static double walkFactor(double carry) {
        // 40 divided by carry, within 0.35 to 1: a carry up to 40 doesn't slow, a carry of 80
        // halves speed, and beyond about 114 the floor holds.
        return Math.max(0.35, Math.min(1.0, 40.0 / Math.max(1.0, carry)));
    }

    /** How far a held thing moves this step toward the hand, at unit reach. */
    static Vector3d follow(Vector3d gap, double felt, double dt) {
        return follow(gap, felt, dt, 1.0);
    }

    static double compliance(double gripMass, double totalMass) {
        // The two-argument form counts the total mass as the packed mass.
        return compliance(gripMass, totalMass, totalMass);
    }

    static double compliance(double gripMass, double totalMass, double packedMass) {
        return HandShare.compliance(gripMass, totalMass, packedMass);
    }

    /** Share of the hand's motion a release passes on, by the grip's share of the total mass. */
    static double releaseShare(double hold, double totalMass) {
        // Both terms are floored at 0.001, so a zero total mass doesn't divide by zero.
        double of = Math.max(0.001, hold) / Math.max(0.001, totalMass);
        // Three times the grip's share of the mass, within 0.35 to 1: gripping one sixth of the
        // mass gives 0.5, and a third or more passes everything on.
        return Math.max(0.35, Math.min(1.0, 3.0 * of));
    }

    /** Velocity change on release: a share of the capped hand velocity, topped up so the body keeps up with the hand
     *  along its direction, and capped so the result doesn't pass MOST_RELEASE unless it was already faster. */
    static Vector3d releaseKick(Vector3d com, Vector3d hand, double share, double cap) {
        Vector3d h = new Vector3d(hand);
        // A non-finite hand velocity contributes nothing; only the final speed cap can still
        // change the kick.
        if (!h.isFinite()) h.zero();
        // The cap is clamped to 0 through MOST_RELEASE, so a larger cap argument still can't
        // exceed 60.
        double most = Math.max(0.0, Math.min(MOST_RELEASE, cap));
        if (h.length() > most) h.normalize(most);
        // The base kick is 80% of the capped hand velocity times the clamped share.
        Vector3d kick = new Vector3d(h).mul(0.8 * Math.max(0.0, Math.min(1.0, share)));
        Vector3d from = com.isFinite() ? new Vector3d(com) : new Vector3d();
        double speed = h.length();
        if (speed > 1.0e-6) {
            Vector3d way = new Vector3d(h).div(speed);
            double along = new Vector3d(from).add(kick).dot(way);
            // Top-up example: with hand (10,0,0), the body at rest and share 1, a kick of 8 gives
            // along 8, so 2 more is added along the hand and the body leaves at 10. A body already
            // moving at 12 along the hand gets no top-up.
            if (along < speed) kick.fma(speed - along, way);
        }
        Vector3d after = new Vector3d(from).add(kick);
        // A result is rescaled only if it is both over MOST_RELEASE and faster than before. It is
        // scaled to the larger of MOST_RELEASE and the old speed, keeping its direction, and the
        // kick is recomputed as the difference.
        if (after.length() > MOST_RELEASE && after.length() > from.length()) {
            after.normalize(Math.max(MOST_RELEASE, from.length()));
            kick.set(after).sub(from);
        }
        return kick;
    }

    /** Low-passes the hand position. A non-finite position is ignored. */
    static Vector3d smoothHand(Vector3d smoothed, Vector3d now, double dt) {
        // The passed smoothed vector is stepped in place and returned.
        if (!now.isFinite()) return smoothed;
        // A dt of 0.04, one time constant, closes about 63% of the gap.
        double k = 1.0 - Math.exp(-Math.max(0.0, dt) / HAND_SMOOTH);
        return smoothed.lerp(now, k);
    }

    /** Angle a part turns to carry the grip toward the hand, scaled by amount and capped at limit. */
    static float reachAngle(Vector3f pivotToGrip, Vector3f pivotToHand, double amount, double limit) {
        // Near-zero arms would give an undefined angle, so they give no turn.
        if (pivotToGrip.lengthSquared() < 1.0e-8f || pivotToHand.lengthSquared() < 1.0e-8f) return 0.0f;
        double angle = pivotToGrip.angle(pivotToHand);
        return (float) Math.min(limit, angle * Math.max(0.0, Math.min(1.0, amount)));
    }

    /** Torso lean toward the hand, growing with its flat distance and capped. */
    static float lean(double flat, double amount) {
        // 0.3 per unit of flat distance, capped at 0.5 from about 1.67 on, then scaled by the
        // clamped amount.
        return (float) (Math.min(0.5, 0.3 * Math.max(0.0, flat)) * Math.max(0.0, Math.min(1.0, amount)));
    }

    /** Torso twist toward the hand relative to the body's facing, capped. */
    static float twist(float yawDegrees, double dx, double dz, double amount) {
        if (dx * dx + dz * dz < 1.0e-6) return 0.0f;
        double yaw = Math.toRadians(yawDegrees);
        // Facing vector for a yaw in degrees, with yaw 0 facing +z.
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        // Signed angle, in the horizontal plane, from the facing to the hand offset.
        double angle = Math.atan2(fz * dx - fx * dz, fx * dx + fz * dz);
        // A third of that angle, scaled by amount, then clamped to ±0.5: at yaw 0 with the hand at
        // (1,0), π/2 ÷ 3 ≈ 0.52 is clamped to 0.5.
        double t = angle / 3.0 * Math.max(0.0, Math.min(1.0, amount));
        return (float) Math.max(-0.5, Math.min(0.5, t));
    }

    /** Damps each enabled body's velocity relative to the hand, and its spin. */
    static void calm(List<RigidBody> bodies, Vector3d to, double dt) {
        // Share of relative motion kept this step; a dt of 0.1 keeps about half.
        double keep = Math.exp(-CALM_RATE * Math.max(0.0, dt));
        for (var b : bodies) {
            if (b.disabled) continue;
            // Velocity is taken relative to `to`, scaled and shifted back, so bodies settle toward
            // the hand's velocity rather than toward rest; vel and angVel are changed in place.
            b.vel.sub(to).mul(keep).add(to);
            b.angVel.mul(keep);
        }
    }

    /** The nearest enabled body among those scoring at least half the highest score. */
    static @Nullable RigidBody nearestOfMost(List<RigidBody> bodies, Vector3d from,
            ToDoubleFunction<RigidBody> score) {
        // most starts at 0, so if every score is zero or below, only bodies scoring at least 0
        // qualify; an empty or all-disabled list returns null.
        double most = 0.0;
        for (var b : bodies) if (!b.disabled) most = Math.max(most, score.applyAsDouble(b));
        RigidBody best = null;
        double bestDist = Double.MAX_VALUE;
        for (var b : bodies) {
            // The score function is called again here, so it runs twice for each enabled body;
            // with equal distances the earlier body is kept.
            if (b.disabled || score.applyAsDouble(b) < most * 0.5) continue;
            double d = b.pos.distanceSquared(from);
            if (d < bestDist) {
                bestDist = d;
                best = b;
            }
        }
        return best;
    }

    /** How far a held thing moves this step toward the hand, capped sideways and downward by the follow speed and
     *  upward by the lift speed. */
    static Vector3d follow(Vector3d gap, double felt, double dt, double reach) {
        double k = Math.max(0.001, reach);
        Vector3d out = new Vector3d(gap);

        double h = Math.sqrt(out.x * out.x + out.z * out.z);
        // Horizontal cap example: felt 68, reach 1 and dt 0.05 allow 0.15 sideways, and a longer
        // gap is scaled down while keeping its direction.
        double maxH = followSpeed(felt) * k * dt;
        if (h > maxH) {
            out.x *= maxH / h;
            out.z *= maxH / h;
        }

        double upMax = liftSpeed(felt) * k * dt;
        double downMax = followSpeed(felt) * k * dt;
        // Vertical motion is clamped on its own, so rising is limited by the slower lift speed
        // while falling uses the follow speed.
        out.y = Math.max(-downMax, Math.min(upMax, out.y));
        return out;
    }
}
