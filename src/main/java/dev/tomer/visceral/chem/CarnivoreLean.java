/*
 * Keeps per-mob lean state in three weak, synchronized maps: a requested target, an on flag, and a
 * previous/current pair used for render interpolation. The timing helpers (delay, biteTicks,
 * share, next) turn a jaw mode and a tick count into the next lean, and ease smooths that lean
 * with an exponential rate and a speed cap. leanedEye swings the eye about a hip pivot, and
 * steered hands that eye to BiteAim to build a jaw. leanFor scans candidate leans for one whose
 * bite point lands within reach while the shut head stays above the ground, and settle then
 * refines it. Every stored or returned lean passes through clamp, so it lies in 0..MOST_LEAN, and
 * non-finite input becomes 0.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.size.BodySize;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * How far a carnivore tips its head toward its prey — the lean, which lets it bite farther.
 * <p>
 * Each mob is tilted at a lean that brings its bite within reach of the prey. A lean only counts
 * if the bite is inside reach <em>and</em> the swung head stays above the ground.
 * <p>
 * The lean is absolute, not relative to the mob's current tilt.
 */
public final class CarnivoreLean {
    // 12 model px from the hip to the brow along the spine — the brow's distance from the pivot.
    public static final double HIP_PX = 12.0;

    /** Hard ceiling on the lean. */
    public static final double MOST_LEAN = Math.toRadians(105.0);
    /** Step between candidate leans when searching for one that reaches. */
    static final double STEP = Math.toRadians(1.5);
    static final double REACH_SHARE = 0.6;

    /** The lean each mob was last asked to reach; absent means upright. */
    private static final Map<Entity, Double> TARGET = Collections.synchronizedMap(EntityKeys.weakMap());

    /**
     * Returns the stored target, or 0 when none is stored; the isEmpty check skips the map lookup
     * when no mob leans at all.
     */
    public static double target(Entity e) {
        if (TARGET.isEmpty()) return 0;
        Double t = TARGET.get(e);
        return t == null ? 0 : t;
    }

    /**
     * A value that clamps to 0 removes the entry instead of storing it, so upright mobs hold no
     * entry. For example, -0.3 and NaN both clamp to 0 and clear the target.
     */
    public static void setTarget(Entity e, double lean) {
        double v = clamp(lean);
        if (v == 0) TARGET.remove(e);
        else TARGET.put(e, v);
    }

    /** Mobs flagged as leaning, independent of their eased lean. */
    private static final Map<Entity, Boolean> ON = Collections.synchronizedMap(EntityKeys.weakMap());

    /** Ticks a tap holds the lean back before it starts, see {@link #delay}. */
    public static final int LEAN_DELAY = 2;
    /** One 20 TPS step, in seconds. */
    static final double TICK = 1.0 / 20.0;
    /** Share of the lean, in degrees, that the camera dips. */
    public static final double DIP_SHARE = 1.0 / 3.0;

    /**
     * Turning the flag off removes the key rather than storing FALSE, so leaning can test the flag
     * with containsKey alone.
     */
    public static void setOn(Entity e, boolean on) {
        if (on) ON.put(e, Boolean.TRUE);
        else ON.remove(e);
    }

    /** Whether the mob is flagged as leaning or has a lean target. */
    public static boolean leaning(Entity e) {
        // True if the mob is flagged, or if it has any target at all, because setTarget never
        // stores 0.
        return (!ON.isEmpty() && ON.containsKey(e)) || target(e) > 0;
    }

    /** Ticks the lean waits after a tap; only when the jaw bends. */
    public static int delay(JawMath.Mode mode, double bend) {
        // Only a TAP whose bend is still above 1E-6 after clamping waits LEAN_DELAY (2) ticks. A
        // CLOSE, a HOLD, or a NaN bend (which clamps to 0) starts at once.
        return mode == JawMath.Mode.TAP && clamp(bend) > 1E-6 ? LEAN_DELAY : 0;
    }

    /** Ticks from the start of a bite until the jaw has closed, including the delay. */
    public static int biteTicks(JawMath.Mode mode, double bend) {
        // A CLOSE shuts in a fixed 4 ticks, so CLOSE gives 0 + 4 = 4, while a bent TAP gives 2 +
        // tapBiteTicks().
        return delay(mode, bend) + (mode == JawMath.Mode.CLOSE ? 4 : JawMath.tapBiteTicks());
    }

    /**
     * The fraction of the target lean reached {@code t} ticks into the gesture: eased in toward the
     * bite, then eased back out over {@link #RETURN_TICKS}.
     */
    public static double share(JawMath.Mode mode, double t) {
        // The negated comparison also rejects a NaN t. Because t counts from the bite start, the
        // lean can begin LEAN_DELAY ticks before it, at t = -2.
        if (mode == null || !(t >= -LEAN_DELAY)) return 0;
        return switch (mode) {
            // With N = tapBiteTicks(), the ease-in input runs from 0 at t = -2 to 1 at t = N, and
            // the share follows smoothstep, so the halfway input gives 0.5. After that the share
            // falls back, reaching 0 at t = N + RETURN_TICKS.
            case TAP -> t <= JawMath.tapBiteTicks()
                    ? easeIn((t + LEAN_DELAY) / (double) (JawMath.tapBiteTicks() + LEAN_DELAY))
                    : 1 - easeIn((t - JawMath.tapBiteTicks()) / (double) RETURN_TICKS);
            // CLOSE holds the full share through tick 4, its closing time in biteTicks, then falls
            // off. For example, t = 8 gives 1 - easeIn(0.5) = 0.5, and t = 12 gives 0.
            case CLOSE -> t <= 4
                    ? 1
                    : 1 - easeIn((t - 4) / (double) RETURN_TICKS);
            // HOLD keeps the full share for as long as it lasts; any other mode gets no lean.
            case HOLD -> 1;
            default -> 0;
        };
    }

    /**
     * The lean for the next tick, from {@code now} toward {@code target}, {@code t} ticks into a
     * gesture. A hold eases toward the target; a close eases, then is capped by the returning
     * {@link #share}; a tap follows the share.
     */
    public static double next(JawMath.Mode mode, double t, double now, double target) {
        double goal = clamp(target);
        // HOLD ignores t and moves one TICK of ease from the clamped current lean toward the goal.
        if (mode == JawMath.Mode.HOLD) return ease(clamp(now), goal, TICK);
        if (mode == JawMath.Mode.CLOSE) {
            double eased = ease(clamp(now), goal, TICK);
            // Past tick 4, the eased value is capped by the falling share. This returns the close
            // upright even if the target stays set, and min keeps the lean from ever rising above
            // the eased value.
            return t <= 4 ? eased : Math.min(eased, goal * share(mode, t));
        }
        // TAP is set straight from goal times share and ignores now. A null mode also lands here,
        // and share(null) makes the result 0.
        return goal * share(mode, t);
    }

    /** Reach for a given lean: longer when leaning at all. */
    public static double reachOf(double bent) {
        // The reach is a step, not a proportion: any lean above 1E-6, even 0.01 rad, gives the
        // full 3.25.
        return clamp(bent) > 1E-6 ? 3.25 : 1.0;
    }

    /** Reach for the larger of the mob's current and target lean. */
    public static double reach(Entity e) {
        // Taking the max makes the reach widen as soon as a target is set, before the eased lean
        // catches up.
        return reachOf(Math.max(of(e), target(e)));
    }

    /**
     * Smoothstep, 3c² - 2c³, on the input clamped to 0..1: 0 gives 0, 0.5 gives 0.5, and 1 gives
     * 1.
     */
    private static double easeIn(double x) {
        double c = Math.max(0, Math.min(1, x));
        return c * c * (3 - 2 * c);
    }

    /**
     * Uses the tick eye position and the current lean without interpolation, unlike eye(Entity,
     * float), which serves per-frame use.
     */
    public static Vector3d aimEye(Entity e) {
        Vec3 at = e.getEyePosition();
        // Whichever is larger, so the aim does not lag behind the lean the reach is priced on.
        double lean = Math.max(of(e), target(e));
        Vector3d eye = new Vector3d(at.x, at.y, at.z);
        // A lean at or below 1E-6 returns the plain eye position unchanged.
        return lean <= 1E-6 ? eye : leanedEye(eye, e.getYRot(), BodySize.scale(e), lean);
    }

    /** How many degrees the camera dips for a lean. */
    public static double cameraDip(double lean) {
        // A 90° lean dips 90 × 1/3 = 30°. The clamp caps the dip at 105/3 = 35°.
        return Math.toDegrees(clamp(lean)) * DIP_SHARE;
    }


    private CarnivoreLean() {}

    /**
     * Per mob: the previous and the current lean, both absolute; {@link #of(Entity, float)}
     * interpolates between them.
     */
    private static final Map<Entity, double[]> LEAN = Collections.synchronizedMap(EntityKeys.weakMap());


    public static final int BEND_TICKS = 3;
    /** Ticks the lean takes to return upright after a bite. */
    public static final int RETURN_TICKS = 8;
    public static final double AIM_SHARE = 1.0 / 6.0;
    public static final double SLACK = 0.5;
    /** Exponential rate, per second, at which {@link #ease} approaches the target. */
    public static final double EASE_RATE = 8.0;

    /** Fastest the lean may change, in radians per second. */
    public static final double MOST_SPEED = Math.toRadians(270.0);

    /** Sets the lean; with {@code step} the old current lean becomes the previous one, for interpolation. */
    public static void set(Entity e, double lean, boolean step) {
        double v = clamp(lean);
        // A mob with no entry starts with previous and current both equal to v, so its first lean
        // does not interpolate up from 0.
        double[] l = LEAN.computeIfAbsent(e, k -> new double[] { v, v });
        // Without step, the previous value is kept, so several sets within one tick overwrite only
        // the current value.
        l[0] = step ? l[1] : l[0];
        l[1] = v;
        // The entry is dropped only once both values are 0, so the final frame can still
        // interpolate down. For example, {0.2, 0.6} stepped to 0 becomes {0.6, 0} and is kept; the
        // next stepped 0 gives {0, 0} and removes it.
        if (v == 0 && l[0] == 0) LEAN.remove(e);
    }

    /**
     * Forgets the mob in all three maps, returning it to upright with no target or flag.
     */
    public static void clear(Entity e) { LEAN.remove(e); TARGET.remove(e); ON.remove(e); }

    /**
     * The current lean without interpolation, or 0 for an unknown mob.
     */
    public static double of(Entity e) {
        if (LEAN.isEmpty()) return 0;
        double[] l = LEAN.get(e);
        return l == null ? 0 : l[1];
    }

    public static double of(Entity e, float partial) {
        if (LEAN.isEmpty()) return 0;
        double[] l = LEAN.get(e);
        // partial is clamped to 0..1. For example, {0.2, 0.6} at 0.25 gives 0.2 + 0.4 × 0.25 =
        // 0.3.
        return l == null ? 0 : l[0] + (l[1] - l[0]) * Math.max(0, Math.min(1, partial));
    }

    public static double clamp(double lean) {
        // NaN and both infinities become 0, negatives become 0, and anything above 105° becomes
        // MOST_LEAN.
        return Double.isFinite(lean) ? Math.max(0, Math.min(MOST_LEAN, lean)) : 0;
    }

    /** A mob's eye with its interpolated lean applied. */
    public static Vector3d eye(Entity e, float partial) {
        // The per-frame eye: both the position and the lean are interpolated with the same
        // partial.
        Vec3 at = e.getEyePosition(partial);
        double lean = of(e, partial);
        Vector3d eye = new Vector3d(at.x, at.y, at.z);
        if (lean <= 1E-6) return eye;
        return leanedEye(eye, e.getYRot(), BodySize.scale(e), lean);
    }

    /**
     * Where a lean carries the eye: it swings about a hip pivot below the eye, forward along the
     * yaw.
     */
    public static Vector3d leanedEye(Vector3d eye, double yawDeg, double scale, double lean) {
        // Every length below is a multiple of u. Scale is floored at 0.001, so a zero or negative
        // scale still gives a small positive u.
        double u = 0.05859375 * Math.max(0.001, scale);
        double l = clamp(lean);
        // The pivot sits 15.65u below the eye, and the head rides a circle of radius r = HIP_PX·u
        // about it.
        Vector3d hip = new Vector3d(eye).sub(0, 15.65 * u, 0);
        Vector3d f = JawMath.lungeWay(yawDeg);
        double r = HIP_PX * u;
        // At lean 0 the result is hip + (0, 12u + 3.65u) = eye, since 12 + 3.65 = 15.65, so no
        // lean reproduces the eye exactly. At 90° the eye moves r forward along f and ends 12u
        // below its upright height.
        return new Vector3d(hip).fma(r * Math.sin(l), f).add(0, r * Math.cos(l) + 3.65 * u, 0);
    }

    /**
     * Pitch that points from {@code from} at {@code to}, in degrees (positive = nose down).
     */
    public static double pitchAt(Vector3d from, Vector3d to) {
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        // Target below gives a positive pitch. For example, dy = -1 over a horizontal distance of
        // 1 gives 45°.
        return Math.toDegrees(Math.atan2(-dy, Math.hypot(dx, dz)));
    }

    /**
     * A lean that brings the bite within reach of {@code target} without the swung head dipping
     * below the ground; 0 if the upright bite already reaches or nothing comes near enough.
     */
    public static double leanFor(Vector3d eye, double yawDeg, double scale, Vector3d target) {
        // Passes a mostBody of 0 to the steering.
        return leanFor(eye, yawDeg, scale, target, 0);
    }

    /**
     * As {@link #leanFor(Vector3d, double, double, Vector3d)}, passing {@code mostBody} on to the
     * steering.
     */
    public static double leanFor(Vector3d eye, double yawDeg, double scale, Vector3d target, double mostBody) {
        // Every trial, here and in settle, uses the same fixed 70° jaw opening. within is the
        // in-reach tolerance, scaled by size.
        double open = Math.toRadians(70.0);
        double s = Math.max(0.001, scale);
        double within = 0.078125 * s;
        double best = 0;
        double bestGap = Double.MAX_VALUE;
        // The lowest the swung head may go: the ground below the eye.
        double ground = eye.y - 1.6201171875 * s;
        // The upright test uses a looser tolerance (0.28125·s) than within. An upright jaw that is
        // already that close makes any lean unnecessary, so 0 is returned.
        JawMath.Jaw upright = steered(eye, yawDeg, scale, target, 0, open, mostBody);
        if (upright != null && upright.bitePoint().distance(target) <= 0.28125 * s) return 0;
        // Tries 0° to 105° in 1.5° steps, 71 candidates in all. The 1e-9 slack keeps the last step
        // despite rounding in the running sum.
        for (double l = 0; l <= MOST_LEAN + 1e-9; l += STEP) {
            JawMath.Jaw jaw = steered(eye, yawDeg, scale, target, l, open, mostBody);
            if (jaw == null) continue;                // no jaw fits at this tilt
            if (l > 0 && lowest(jaw) < ground) break; // every steeper tilt dips at least as far
            double gap = jaw.bitePoint().distance(target);
            // The first lean that reaches is refined by settle rather than returned as is.
            if (gap <= within) {
                return settle(eye, yawDeg, scale, target, l, gap, ground, mostBody);
            }
            // Only a gain of more than 1e-9 replaces the best, so among near-equal gaps the
            // smallest lean wins.
            if (gap < bestGap - 1e-9) { bestGap = gap; best = l; }
        }
        // Nothing reached: offer the closest lean if it came near enough.
        return bestGap <= within + 0.5 * s ? best : 0;
    }

    /** Keeps leaning further from an in-reach lean while each step brings the bite closer. */
    private static double settle(Vector3d eye, double yawDeg, double scale, Vector3d target, double l, double gap,
                                 double ground, double mostBody) {
        double open = Math.toRadians(70.0);
        double at = l;
        double best = gap;
        // Steps up one STEP at a time and stops at the first lean with no jaw, a head below
        // ground, or a gap that no longer shrinks. For example, gaps of 0.07, 0.05 and 0.06 return
        // the lean that gave 0.05.
        for (double next = l + STEP; next <= MOST_LEAN + 1e-9; next += STEP) {
            JawMath.Jaw jaw = steered(eye, yawDeg, scale, target, next, open, mostBody);
            if (jaw == null || lowest(jaw) < ground) break;
            double g = jaw.bitePoint().distance(target);
            if (g >= best - 1e-9) break;
            best = g;
            at = next;
        }
        return at;
    }

    /** How much clear room lies ahead of the player toward {@code at}, for a lunge at {@code t}. */
    public static double lungeRoom(Player p, BiteTargets.Target t, Vector3d at) {
        double s = CarnivoreBite.scale(p);
        // A horizontal direction from the player's feet toward the point; y is zeroed, so height
        // makes no difference.
        Vector3d way = new Vector3d(at.x - p.getX(), 0, at.z - p.getZ());
        // A point straight above or below gives a zero-length way, and this returns 0 before
        // normalize would have nothing to scale.
        if (way.lengthSquared() < 1e-9) return 0;
        way.normalize();
        // Probes 1.0·s ahead. A held target passes a null region instead of its own.
        return CarnivoreBite.clearAhead(p, way, 1.0 * s, t.body(), t.held() ? null : t.region());
    }

    /** The jaw steered at {@code target} with the lean applied, or {@code null} if none fits. */
    @Nullable
    public static JawMath.Jaw steered(Vector3d eye, double yawDeg, double scale, Vector3d target,
                                      double lean, double open) {
        // Passes a mostBody of 0.
        return steered(eye, yawDeg, scale, target, lean, open, 0);
    }

    /** As {@link #steered(Vector3d, double, double, Vector3d, double, double)} with a
     * body-bite threshold {@code mostBody}. */
    @Nullable
    public static JawMath.Jaw steered(Vector3d eye, double yawDeg, double scale, Vector3d target,
                                      double lean, double open, double mostBody) {
        // The jaw starts from the leaned eye, but pitch and yaw are measured from the unleaned
        // eye.
        Vector3d e = leanedEye(eye, yawDeg, scale, lean);
        double look = Math.max(-90, Math.min(90, pitchAt(eye, target)));
        double dx = target.x - eye.x, dz = target.z - eye.z;
        // With this atan2, a target along +z gives yaw 0 and one along +x gives -90. A target
        // straight above or below, under 1e-6 horizontally, keeps the given yaw.
        double yaw = Math.hypot(dx, dz) < 1e-6 ? yawDeg : Math.toDegrees(Math.atan2(-dx, dz));
        double s = Math.max(0.001, scale);
        BiteAim.Steer st = BiteAim.steer(e, yaw, look, s, open, target,
                Math.max(0, mostBody), List.of(), reachOf(lean));
        if (st == null) return null;
        // The jaw is built at the leaned eye, pushed st.body() along st.way().
        return BiteAim.jaw(st, new Vector3d(e).fma(st.body(), st.way()), s, open);
    }

    /** Lowest corner of the jaw's head box with the jaw shut. */
    static double lowest(JawMath.Jaw jaw) {
        // A copy with angle 0 and no travel, so the lowest point measured does not depend on how
        // far the jaw is open.
        JawMath.Jaw shut = new JawMath.Jaw(jaw.hinge(), jaw.right(), jaw.up(), jaw.forward(), 0, jaw.radius(), jaw.halfWidth());
        double low = Double.MAX_VALUE;
        for (Vector3d c : JawMath.headBox(shut).corners()) low = Math.min(low, c.y);
        return low;
    }

    /** Lowest point of the leaned head, or the eye height if no jaw fits. */
    public static double headLowest(Vector3d eye, double yawDeg, double scale, Vector3d target, double lean, double open) {
        // Passes a mostBody of 0 to the steering. When no jaw fits, the eye height is returned in
        // place of a head point.
        JawMath.Jaw jaw = steered(eye, yawDeg, scale, target, lean, open);
        return jaw == null ? eye.y : lowest(jaw);
    }

    /** Distance from the leaned bite point to the target, {@code Double.MAX_VALUE} if no jaw fits. */
    public static double gap(Vector3d eye, double yawDeg, double scale, Vector3d target, double lean, double open) {
        JawMath.Jaw jaw = steered(eye, yawDeg, scale, target, lean, open);
        // Double.MAX_VALUE stands for no fit, so any real gap compares as smaller.
        return jaw == null ? Double.MAX_VALUE : jaw.bitePoint().distance(target);
    }

    /** How far the leaned bite point is above the target, NaN if no jaw fits. */
    public static double above(Vector3d eye, double yawDeg, double scale, Vector3d target, double lean, double open) {
        JawMath.Jaw jaw = steered(eye, yawDeg, scale, target, lean, open);
        // NaN stands for no fit, and every comparison with it is false.
        return jaw == null ? Double.NaN : jaw.bitePoint().y - target.y;
    }

    /** Eases {@code lean} toward {@code target} over {@code dt} seconds, no faster than {@link #MOST_SPEED}, snapping once within 0.1°. */
    public static double ease(double lean, double target, double dt) {
        double t = clamp(target);
        // k = 1 - e^(-8·dt). One TICK of 0.05 s gives about 0.33, so each tick covers roughly a
        // third of the remaining distance. A negative dt counts as 0 and leaves the lean where it
        // is.
        double k = 1 - Math.exp(-Math.max(0, dt) * EASE_RATE);
        double step = (t - lean) * k;
        // The cap is 270°/s × 0.05 s = 13.5° per tick. For example, easing from 0 toward 90° asks
        // for about 29.7° but moves only 13.5°.
        double most = MOST_SPEED * Math.max(0, dt);
        double next = clamp(lean + Math.max(-most, Math.min(most, step)));
        // Snapping lands exactly on the target, which lets set see an exact 0 and drop the entry.
        if (Math.abs(next - t) < Math.toRadians(0.1)) return t;
        return next;
    }
}
