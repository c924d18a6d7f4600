/*
 * Computes fall damage as vanilla's blocks past the safe drop times a factor that grows linearly
 * with the height. vanilla gives the base and factor the multiplier. damage and charged combine
 * the two; charged also applies a scale and rounds the base up. All are pure and clamp the block
 * count to MOST_BLOCKS.
 */
package dev.tomer.visceral.hit;

/**
 * The fall damage curve: a multiplier on the damage past the safe drop that grows with the
 * height.
 */
public final class FallCurve {

    private FallCurve() { }

    /** The drop vanilla forgives. */
    public static final double SAFE = 3.0;

    /** The mob curve's default. */
    public static final double MOB_DEFAULT = 0.05;

    /** The player curve's default. */
    public static final double PLAYER_DEFAULT = 0.01;

    /** The most blocks of fall counted. */
    static final double MOST_BLOCKS = 256.0;

    /** Vanilla's damage for a drop: the blocks past the safe fall, capped at {@link #MOST_BLOCKS}; 0 for a non-finite drop. */
    public static double vanilla(double blocks) {
        // A 10-block drop gives 7; drops of 3 blocks or less give 0, and an infinite drop gives 0
        // rather than the cap.
        return Double.isFinite(blocks) ? Math.max(0.0, Math.min(MOST_BLOCKS, blocks - SAFE)) : 0.0;
    }

    /**
     * The damage multiplier for a drop: 1 plus the curve (capped at 1) per block past the safe
     * fall. 1.0 when the curve is off or non-finite, the drop is safe, or the height is NaN.
     */
    public static double factor(double fallHeight, double curve) {
        // Each check is negated, so NaN curves or heights also return the neutral 1.0.
        if (!(curve > 0.0) || !Double.isFinite(curve) || !(fallHeight > SAFE) || !Double.isFinite(fallHeight)) {
            return 1.0;
        }
        // A curve above 1 counts as 1. Height 13 with curve 0.05 gives 1 + 0.05 × 10 = 1.5.
        return 1.0 + Math.min(1.0, curve) * Math.min(MOST_BLOCKS, fallHeight - SAFE);
    }

    /** Vanilla's damage for the drop times the curve's factor. */
    public static double damage(double fallHeight, double curve) {
        return vanilla(fallHeight) * factor(fallHeight, curve);
    }

    /**
     * Vanilla's damage scaled by {@code scale} (1 when not positive and finite) and rounded up,
     * times the curve's factor.
     */
    public static double charged(double rawFall, double scale, double curve) {
        // Subtracting 1e-9 before ceil keeps a product that lands a hair above a whole number from
        // rounding up to the next one. Example: 7 × 1.5 = 10.5 rounds to 11.
        double game = Math.ceil(vanilla(rawFall) * (scale > 0 && Double.isFinite(scale) ? scale : 1.0) - 1e-9);
        // The max turns the −0.0 that ceil gives for a zero base into 0.0.
        return Math.max(0.0, game) * factor(rawFall, curve);
    }

}
