/*
 * Turns the carve scale setting into a factor between 0.1 and 1, then multiplies values by it and
 * decides whether a big hit stays big. Nothing is scaled at full scale; below it, a hit stays big
 * only if its force times the factor reaches 1.5.
 */
package dev.tomer.visceral.client.gore;

/**
 * Clamps the carve scale setting and applies it to values and to the
 * decision whether a hit counts as big.
 */
public final class CarveScale {

    /** Lowest allowed scale. */
    public static final double MIN = 0.1;

    /** Scaled force a big hit needs to stay big below full scale. */
    public static final float BIG_FORCE = 1.5F;

    private CarveScale() {
    }

    /** Setting clamped to [{@link #MIN}, 1]; a non-finite setting counts as full scale. */
    public static float amount(double setting) {
        if (!Double.isFinite(setting)) {
            return 1.0F;
        }
        // For example, 0.05 becomes 0.1, 2.0 becomes 1.0, and NaN is caught above as 1.0.
        return (float) Math.max(MIN, Math.min(1.0, setting));
    }

    /** Scales a value by the amount; at or above full it is untouched. */
    public static float scaled(float value, float amount) {
        return amount >= 1.0F ? value : value * amount;
    }

    /**
     * Whether a big hit stays big: always at full scale, otherwise only if
     * its force scaled by the amount still reaches {@link #BIG_FORCE}.
     */
    public static boolean big(boolean big, float force, float amount) {
        // Force 4 at amount 0.5 gives 2.0, which stays big; at 0.3 it gives 1.2, which does not.
        return big && (amount >= 1.0F || force * amount >= BIG_FORCE);
    }
}
