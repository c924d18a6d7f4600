/*
 * Computes the upward force on a submerged body part as a product of its own gravity, a buoyancy
 * setting, scale, a per-part share, a fluid factor and the submerged fraction. restingDepth solves
 * the same product for the depth at which a part floats. Lava lifts 1.7 times as much as water,
 * and less as the part chars.
 */
package dev.tomer.visceral.physics;

/**
 * How strongly a submerged part is lifted, measured against the gravity that pulls it down.
 *
 * <p>Kept apart from the solve and from the pose, so the numbers that shape how a body sinks can be
 * read and judged on their own.</p>
 */
public final class Buoyancy {
    /** Share of lava's lift left on a fully charred part. */
    public static final double CHARRED_LEFT = 0.30;

    /** Lava's lift as a multiple of water's. */
    public static final double LAVA = 1.7;

    private Buoyancy() {}

    /**
     * Share of the lift each kind of part gets: torso 1.12, head 0.85, other limbs 0.9, anything
     * else 1.0.
     *
     * @param torso a torso part
     * @param head  a head part
     * @param limb  any other limb part
     */
    public static double partFloat(boolean torso, boolean head, boolean limb) {
        // The flags are checked in order, so a part flagged as both torso and head gets the torso
        // share.
        if (torso) return 1.12;
        if (head) return 0.85;
        return limb ? 0.90 : 1.0;
    }

    /**
     * The lift on one part: {@code ownGravity · buoyancy · scale · partFloat · fluid · fraction},
     * where {@code fluid} is {@code 1} in water and {@code LAVA·(1 − 0.7·char)} in lava, with char
     * and fraction clamped to {@code [0,1]}.
     */
    public static double lift(double ownGravity, double buoyancy, double scale, double partFloat,
                              double fraction, boolean lava, double char_) {
        // With char 1 the factor is 1.7 × 0.3 = 0.51. With char 0 it is the full 1.7. A char
        // outside [0,1] is clamped first.
        double fluid = lava
                ? LAVA * (1.0 - 0.7 * Math.max(0.0, Math.min(1.0, char_)))
                : 1.0;
        // Because the fraction is clamped, a negative fraction gives no lift and a fraction above
        // 1 gives the same lift as full submersion.
        return ownGravity * buoyancy * scale * partFloat * fluid
                * Math.max(0.0, Math.min(1.0, fraction));
    }

    /**
     * The submerged fraction at which the lift balances unit gravity; {@code 1} if even full
     * submersion cannot hold the part up.
     *
     * <p>Derived from the same {@link #lift}, so it cannot drift from it.</p>
     */
    public static double restingDepth(double buoyancy, double scale, double partFloat,
                                      boolean lava, double char_) {
        // Full submersion under unit gravity. For example, buoyancy 1, scale 1 and a torso (1.12)
        // in water give 1.12, so it floats at 1/1.12 ≈ 0.893 submerged. A head (0.85) gives 0.85
        // and sinks, so the result is 1.
        double full = lift(1.0, buoyancy, scale, partFloat, 1.0, lava, char_);
        // Zero or negative lift also lands in the "cannot hold up" branch, which avoids dividing
        // by zero.
        return full <= 1.0 ? 1.0 : 1.0 / full;
    }
}
