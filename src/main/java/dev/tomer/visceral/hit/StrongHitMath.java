/*
 * Holds the stateless formulas that strong-hit handling calls with numbers it has already
 * measured. None of them keeps state. NaN inputs are filtered through negated comparisons, so a
 * NaN force, height, dv or duration falls into the safe branch.
 */
package dev.tomer.visceral.hit;

import javax.annotation.Nullable;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Pure arithmetic behind strong hits: weapon drop chances, grazes, ray/box
 * spans, lower-arm tests, flinch duration and push, and recovery easing.
 */
public final class StrongHitMath {
    private StrongHitMath() {}

    /** Force above which a struck weapon may drop, and at which the drop is sure. */
    public static final double DROP_MIN_FORCE = 7.0;
    public static final double DROP_SURE_FORCE = 10.0;
    /** The same bounds for a shot. */
    public static final double SHOT_DROP_MIN_FORCE = 6.0;
    public static final double SHOT_DROP_SURE_FORCE = 9.0;

    /** Force at which a shot takes the hand. */
    public static final double SHOT_TAKES_HAND_FORCE = 2.0;

    /** Share of the thickness below which a chord counts as a graze. */
    public static final double GRAZE_SHARE = 0.35;

    public static final double FOREARM_FROM = 0.375;

    /** Share of the knockdown threshold at which a flinch starts. */
    public static final double FLINCH_SHARE = 0.75;
    public static final double FLINCH_MIN_SECONDS = 0.35;
    public static final double FLINCH_MAX_SECONDS = 0.6;


    /** A weapon's chance of dropping at this force. */
    public static double dropChance(double force, boolean shot) {
        double min = shot ? SHOT_DROP_MIN_FORCE : DROP_MIN_FORCE;
        double sure = shot ? SHOT_DROP_SURE_FORCE : DROP_SURE_FORCE;
        // The negated test also returns 0 for NaN; a held strike at force 8.5 gives (8.5 - 7) / 3
        // = 0.5.
        if (!(force > min)) return 0.0;
        return Math.min(1.0, (force - min) / (sure - min));
    }

    /** Whether a shot takes the hand: always when big, otherwise from enough force. */
    public static boolean shotTakesHand(boolean big, double force) {
        return big || force >= SHOT_TAKES_HAND_FORCE;
    }

    /**
     * Whether a chord through a part of the given thickness is only a graze.
     * A thickness of {@code 0} or less never grazes.
     */
    public static boolean grazed(double chord, double thickness) {
        // With thickness 1, a chord of 0.3 grazes and one of 0.35 does not; a NaN chord counts as
        // a graze.
        return thickness > 0 && !(chord >= GRAZE_SHARE * thickness);
    }

    /**
     * Where a ray meets an oriented box — the slab test in the box's own frame.
     * Returns the ray parameters {@code {tNear, tFar}} of the overlap (negative
     * or beyond reach included), or {@code null} when it misses or runs
     * parallel outside the box.
     */
    @Nullable
    public static double[] span(Vector3dc center, Vector3dc half, Quaterniondc rot,
                                Vector3dc origin, Vector3dc dir) {
        // Conjugating the normalized rotation inverts it, bringing the ray into the box's axes;
        // the direction keeps its length, so t stays in world ray units.
        Quaterniond inv = new Quaterniond(rot).normalize().conjugate();
        Vector3d o = inv.transform(new Vector3d(origin).sub(center));
        Vector3d d = inv.transform(new Vector3d(dir));
        double lo = Double.NEGATIVE_INFINITY;
        double hi = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 3; i++) {
            double h = half.get(i);
            double oi = o.get(i);
            double di = d.get(i);
            // A ray parallel to a slab misses unless the origin already lies inside that slab;
            // otherwise that axis sets no limit.
            if (Math.abs(di) < 1.0E-12) {
                if (Math.abs(oi) > h) return null;
            } else {
                double t1 = (-h - oi) / di;
                double t2 = (h - oi) / di;
                lo = Math.max(lo, Math.min(t1, t2));
                hi = Math.min(hi, Math.max(t1, t2));
            }
        }
        // The strict test turns a ray that only touches an edge or corner into a miss.
        return hi > lo ? new double[]{lo, hi} : null;
    }

    /**
     * Whether a point, given in body-relative offsets, lies on the lower arm:
     * at least 4.5 model pixels from the shoulder, with a pixel being
     * {@code height / 31.2}.
     */
    public static boolean lowerArm(double right, double up, double forward, double height) {
        if (!(height > 0)) return false;
        // For a height of 1.8, px is about 0.0577, so the point must be about 0.26 from the
        // shoulder.
        double px = height / 31.2;
        // Measures from a point 5 px to the side and 22 px up, with the sideways reach capped at 8
        // px so points beyond the arm are measured as if on it.
        double side = Math.min(Math.abs(right), 8.0 * px) - 5.0 * px;
        double down = up - 22.0 * px;
        return Math.sqrt(side * side + down * down + forward * forward) >= 4.5 * px;
    }

    /**
     * How long a hit makes its target flinch: {@code 0} below the flinch share
     * of {@code knockdownAt} (unless the cut was heavy) and at or above
     * {@code knockdownAt}; otherwise between 0.35 and 0.6 seconds, growing
     * toward the threshold.
     */
    public static double flinchSeconds(double dv, double knockdownAt, boolean heavyCut) {
        if (!(knockdownAt > 0) || !(dv >= 0) || dv >= knockdownAt) return 0.0;
        double from = FLINCH_SHARE * knockdownAt;
        if (dv < from && !heavyCut) return 0.0;
        // With knockdownAt 4, flinching starts at dv 3; dv 3.5 gives s 0.5 and 0.475 seconds.
        double s = clamp01((dv - from) / (knockdownAt - from));
        // A heavy cut below the start clamps s to 0 and then raises it, so it always flinches at
        // least 0.475 seconds.
        if (heavyCut) s = Math.max(s, 0.5);
        return FLINCH_MIN_SECONDS + 0.25 * s;
    }

    /** A cut that is heavy or strong enough counts as a heavy cut. */
    public static boolean heavyCut(@Nullable BladeCut cut) {
        return cut != null && (cut.heavy() || cut.power() >= 1.5f);
    }

    /** How far a flinch pushes its victim; {@code 0} below a dv of 1.5. */
    public static double flinchPush(double dv) {
        if (!(dv >= 1.5)) return 0.0;
        // dv 2 gives 0.12; the 0.28 cap is reached at about dv 7.33.
        return Math.min(0.28, 0.06 + dv * 0.03);
    }

    /** The flinch push, applied only for a half ragdoll not patched by Epic Fight. */
    public static double flinchPush(double dv, boolean halfRagdoll, boolean epicFightPatched) {
        return halfRagdoll && !epicFightPatched ? flinchPush(dv) : 0;
    }

    /** Smoothstep: the pose eases off and settles rather than snapping flat. */
    public static double recovered(double t, double seconds) {
        // A duration of zero, a negative one or NaN counts as fully recovered.
        if (!(seconds > 0)) return 1.0;
        double x = clamp01(t / seconds);
        // Halfway through gives 0.5, and the curve is flat at both ends, so the pose neither jumps
        // at the start nor snaps at the end.
        return x * x * (3.0 - 2.0 * x);
    }

    private static double clamp01(double v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }
}
