/*
 * Clamps a spray strength to 0..MAX_STRENGTH and derives every spray dimension from it. Helpers
 * pick the strength for a hit and the droplet count per burst. strengthFor already returns a value
 * within the cap.
 */
package dev.tomer.visceral.client.gore;

/**
 * Maps a spray strength into its geometry, so sprays keep sensible
 * proportions at every strength instead of growing linearly.
 */
public final class SprayShape {

    /** Hard ceiling on strength. */
    static final double MAX_STRENGTH = 30.0;

    private SprayShape() {}

    /** Spray geometry derived from a strength. */
    public record Params(double speed, double cone, double lift, double mist,
                         double back, float stainSize, float dropSize) {}

    public static Params of(double dv) {
        // Negative strength clamps to 0 and anything above 30 to 30, and t is strength in tens.
        // E.g. D=10 gives speed 0.38, cone 0.45/2.6≈0.173, lift 0.05+0.06/3=0.07, mist 4/24≈0.167,
        // back 0.035, stain 0.40 and drop 1.175.
        final double D = Math.max(0.0D, Math.min(dv, MAX_STRENGTH));
        final double t = D / 10.0D;
        final double speed = 0.08D + 0.03D * D;
        final double cone = 0.45D / (1.0D + t * 1.6D);           // narrows as strength grows
        final double lift = 0.05D + 0.06D / (1.0D + t * 2.0D);
        final double mist = clamp((D - 6.0D) / 24.0D, 0.0D, 0.45D); // no mist below strength 6
        final double back = D >= 8.0D ? clamp(0.03D + (D - 8.0D) / 400.0D, 0.0D, 0.08D) : 0.0D; // back spray only from strength 8
        // Stain and drop sizes shrink linearly until t reaches 2 (strength 20) and stay fixed
        // beyond it.
        final float stain = (float) (0.48D - 0.16D * Math.min(1.0D, t / 2.0D));
        final float drop = (float) (1.35D - 0.35D * Math.min(1.0D, t / 2.0D));
        return new Params(speed, cone, lift, mist, back, stain, drop);
    }

    /**
     * Strength for a hit: guns scale with damage and projectile speed (capped
     * at 600), melee with damage alone; never below {@code dv}, and capped at
     * {@link #MAX_STRENGTH}.
     *
     * @param gun    projectile hit (vs melee)
     * @param damage damage dealt
     * @param speed  projectile speed
     * @param dv     explicit strength from the caller, used as a floor
     */
    public static double strengthFor(boolean gun, float damage, float speed, double dv) {
        // E.g. a gun hit with damage 10 and speed 800 gives 5 + 4 + 6 = 15, because speed is
        // capped at 600. dv can only raise the result.
        final double d = gun
                ? Math.max(dv, 5.0D + damage * 0.4D + Math.min(speed, 600.0F) / 100.0D)
                : Math.max(dv, 1.5D + damage * 0.5D);
        return Math.min(d, MAX_STRENGTH);
    }

    /**
     * Droplets per burst: a flat base, a steeper term up to strength 6 and a
     * shallower one beyond it.
     */
    public static double drops(double dv) {
        // The input is not clamped: strength 10 gives 10 + 30 + 8 = 48 drops, and a negative
        // strength lowers the count below 10.
        return 10.0D + 5.0D * Math.min(dv, 6.0D) + 2.0D * Math.max(0.0D, dv - 6.0D);
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
