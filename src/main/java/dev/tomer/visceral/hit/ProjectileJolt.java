/*
 * Computes how hard a projectile or hitscan hit shoves the struck part and its whole body, from
 * the mover's speed and the two masses; impulse combines the part speed and the body speed into
 * one capped figure.
 */
package dev.tomer.visceral.hit;

/**
 * The jolt a projectile hit gives a struck part and its body, as pure maths.
 */
public final class ProjectileJolt {
    public static final double MAX_PART_SPEED = 8.0;
    public static final double MAX_BODY_SPEED = 2.5;
    public static final double MIN_PART_SPEED = 1.0;
    public static final double MAX_PART_SPIN = 18.0;

    private ProjectileJolt() {}

    /**
     * Whether this hit jolts a part: only projectile and hitscan hits do.
     */
    public static boolean applies(HitKind kind) {
        return kind == HitKind.PROJECTILE || kind == HitKind.HITSCAN;
    }

    /**
     * The speed given to the struck part: one and a half times the mover's speed, kept between 1 and 8;
     * 1 when the mover has no speed.
     */
    public static double partSpeed(double moveV) {
        // The negated comparison also catches NaN.
        if (!(moveV > 0)) return MIN_PART_SPEED;
        // Example: speed 4 gives 6; speed 0.4 gives 0.6, raised to 1; speed 10 gives 15, capped at
        // 8.
        return Math.max(MIN_PART_SPEED, Math.min(MAX_PART_SPEED, moveV * 1.5));
    }

    /**
     * The speed given to the whole body: a fifth of the mover's speed, kept between 0 and 2.5.
     */
    public static double bodySpeed(double moveV) {
        // Example: speed 4 gives 0.8; speed 20 gives 4, capped at 2.5; a negative speed gives 0.
        return Math.max(0, Math.min(MAX_BODY_SPEED, moveV * 0.2));
    }

    /**
     * The impulse a part takes from a hit: its mass at the part speed, capped by the whole mass at the
     * body speed, though that cap is never below the part's mass at the minimum part speed. 0 when either
     * mass is not positive.
     */
    public static double impulse(double moveV, double partMass, double totalMass) {
        if (!(partMass > 0) || !(totalMass > 0)) return 0;
        double part = partMass * partSpeed(moveV);
        // Example: speed 4, part mass 2, total mass 10: part 2 × 6 = 12, body max(10 × 0.8, 2) =
        // 8, so the impulse is 8.
        double body = Math.max(totalMass * bodySpeed(moveV), partMass * MIN_PART_SPEED);
        return Math.min(part, body);
    }
}
