/*
 * Timing and shape math for a body moving between a standing form and a loose sand form. It yields
 * the eased share of looseness over time from any partial starting share, the height that follows,
 * whether a change is still running, and per-voxel rise delays from a cell's height.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.combat.BodyRegion;

public final class SandMath {

    public static final double CRUMBLE_SECONDS = 1.3;
    public static final double REFORM_SECONDS = 1.4;

    public static final double CRUMBLE_LEAD = 0.25;

    public static final float LOOSE_WIDTH = 0.5f;
    public static final float LOOSE_HEIGHT = 0.55f;
    public static final float LOOSE_EYE = 0.42f;

    static final double THIN_SHARE = 0.4;

    public static final double RISE_SECONDS = 0.35;

    public static final double BURST_DROP_SECONDS = 0.30;

    private SandMath() {}

    /**
     * A volume of zero is not thin; anything above zero up to THIN_SHARE is.
     */
    public static boolean thin(double volume) {
        return volume > 0.0 && volume <= THIN_SHARE;
    }

    /**
     * Smoothstep on the clamped input: 0.5 gives 0.5 and 0.25 gives 0.15625.
     */
    public static double ease(double x) {
        double t = Math.max(0, Math.min(1, x));
        return t * t * (3 - 2 * t);
    }

    /**
     * The duration scales with the distance left to go, so a partial change finishes sooner. Going
     * loose from 0.5 takes 0.65 s, and after 0.325 s the share is 0.5 + 0.5 × ease(0.5) = 0.75;
     * already at the end, the end value returns at once.
     */
    public static double looseShare(boolean loose, double seconds, double from) {
        double start = Math.max(0, Math.min(1, from));
        if (loose) {
            double t = (1 - start) * CRUMBLE_SECONDS;
            if (t <= 1.0e-6) return 1;
            return start + (1 - start) * ease(seconds / t);
        }
        double t = start * REFORM_SECONDS;
        if (t <= 1.0e-6) return 0;
        return start * (1 - ease(seconds / t));
    }

    public static float height(float standing, float loose, double share) {
        double s = Math.max(0, Math.min(1, share));
        // The loose height is capped at standing, so a larger loose value can never make the body
        // grow.
        return (float) (standing + (Math.min(loose, standing) - standing) * s);
    }

    public static boolean moving(boolean loose, double seconds, double from) {
        double share = looseShare(loose, seconds, from);
        return loose ? share < 1 : share > 0;
    }

    /**
     * Inverse of ease: it solves 3t² − 2t³ = v through the trigonometric cubic root, so 0.15625
     * gives 0.25 and 0.5 gives 0.5.
     */
    public static double unease(double y) {
        double v = Math.max(0, Math.min(1, y));
        return 0.5 - Math.sin(Math.asin(1 - 2 * v) / 3);
    }

    public static double riseDelay(double heightShare) {
        // Delay in seconds is 1.05 times the eased time at which the share is reached.
        return 1.0499999999999998 * unease(heightShare);
    }

    /**
     * Finds the y of the cell's centre inside its region box, then maps y = 24 to 0, y = 8 to 0.5
     * and y = −8 to 1, clamped.
     */
    public static double heightShare(dev.tomer.visceral.combat.BodyRegion r, int idx) {
        int p = r.ordinal();
        float[] box = SandBody.BOXES[p];
        int ny = SandBody.DIMS[p][1];
        double y = box[1] + (SandBody.cj(p, idx) + 0.5) * (box[4] - box[1]) / ny;
        return Math.max(0, Math.min(1, (24.0 - y) / 32.0));
    }

    public static double burstDropSpeed() {
        // Numerically this equals CRUMBLE_SECONDS / BURST_DROP_SECONDS, 1.3 / 0.30.
        return 4.333333333333334;
    }
}
