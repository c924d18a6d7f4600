/*
 * Turns body sizes into weights measured in zombies, and from a weight derives how strongly a body
 * answers to pushes and blasts, its ragdoll mass, its kilograms, and how heavy a blow between two
 * weights is.
 */
package dev.tomer.visceral.hit;

/**
 * How much a body weighs, in zombies, and what that weight means for pushes, blasts,
 * landings and blows.
 */
public final class BodyWeight {

    /** The weight of a standard zombie. */
    public static final double ZOMBIE = 0.702;

    /** The ragdoll mass of a standard zombie. */
    public static final double ZOMBIE_RAGDOLL_MASS = 170.0;

    /** Bounds on how much a body answers to a push or a blast. */
    public static final double MAX_PUSH = 4.0;
    public static final double MIN_PUSH = 0.05;

    /** The weight ratio above which a blow counts as heavy, and the most a heavy blow is worth. */
    public static final double MAX_HEAVY_BLOW = 1.5;

    private BodyWeight() {
    }

    /**
     * Zombies.
     * <p>
     * @param knockbackResistance 0..1
     * @param override            a multiplier for the kind, at least 0.01
     */
    public static double weight(double width, double height, double knockbackResistance, double override) {
        // The weight from GrabStrength, times the override, which is floored at 0.01.
        return GrabStrength.weight(width, height, knockbackResistance) * Math.max(0.01, override);
    }

    /** How much a body of this weight answers to a push, inversely to its weight. */
    public static double pushFactor(double weight) {
        // A weight of 1.404 gives 0.5; a weight of 0.1 gives 7.02, capped to 4; the 0.001 floor
        // avoids dividing by zero.
        double f = ZOMBIE / Math.max(0.001, weight);
        return Math.max(MIN_PUSH, Math.min(MAX_PUSH, f));
    }

    /** How much a body answers to a blast: by the cube root of the inverse weight. */
    public static double blastFactor(double weight) {
        // Eight zombies (5.616) give the cube root of 0.125, which is 0.5, where pushFactor would
        // give 0.125.
        return Math.max(MIN_PUSH, Math.min(MAX_PUSH,
                Math.cbrt(ZOMBIE / Math.max(0.001, weight))));
    }

    /**
     * The mass a body reacts with, from its volume in zombies; knockback resistance makes
     * a small body count as up to three times heavier, capped at one zombie's worth before it.
     */
    public static double reactionMass(double width, double height,
                                      double knockbackResistance, double override) {
        double kbr = Math.max(0.0, Math.min(1.0, knockbackResistance));
        double size = Math.max(0.001, width * width * height) / ZOMBIE;
        // With full resistance, size 0.5 gives max(0.5, 1.5) = 1.5 and size 2 gives max(2, 3) = 3;
        // with no resistance the result is just the size.
        return Math.max(size, Math.min(size, 1.0) * (1.0 + 2.0 * kbr)) * Math.max(0.01, override);
    }

    /** The weight relative to a zombie. */
    public static double sizeFactor(double weight) {
        return Math.max(0.001, weight) / ZOMBIE;
    }

    /** The ragdoll mass of a body of this weight. */
    public static double ragdollMass(double weight) {
        // A weight of 1.404 is two zombies, so 340.
        return ZOMBIE_RAGDOLL_MASS * sizeFactor(weight);
    }

    /**
     * How heavy a blow is: 0 unless the attacker outweighs the target by more than
     * {@link #MAX_HEAVY_BLOW} times, then growing with the log of the ratio up to {@link #MAX_HEAVY_BLOW}.
     */
    public static double heavyBlow(double attackerWeight, double targetWeight) {
        // Written as !(x > 0) so that NaN also counts as no weight.
        if (!(attackerWeight > 0) || !(targetWeight > 0)) {
            return 0;
        }
        double ratio = attackerWeight / targetWeight;
        if (!(ratio > MAX_HEAVY_BLOW)) {
            return 0;
        }
        // Only the part of the ratio past the threshold counts, in doublings.
        return Math.min(1.5, 1.25 * (Math.log(ratio / MAX_HEAVY_BLOW) / Math.log(2.0) + 0.5));
    }

    /** Kilograms, taking a zombie as 70 kg. */
    public static double kilograms(double weight) {
        // The weight ZOMBIE gives 70 kg.
        return 70.0 * sizeFactor(weight);
    }
}
