/*
 * Pure arithmetic that turns falls and blasts into leg shares, with no game state. fallShare
 * subtracts a spared part of the give-way blow and scales what is left. fallDamageAt rebuilds fall
 * damage from a landing speed, and blastAtLegs decides whether a blast reaches the legs.
 */
package dev.tomer.visceral.hit;

public final class LegHarm {
    public static final float FALL_SPARES = 0.5f;
    public static final float BLAST_LEGS = 0.4f;
    public static final double BLAST_LINE = 0.5;


    private LegHarm() {
    }

    /** Whether a hit of this kind strikes the leg it lands on. */
    public static boolean strikes(HitKind kind) {
        return kind == HitKind.MELEE || kind == HitKind.PROJECTILE || kind == HitKind.HITSCAN;
    }

    /**
     * A fall's damage as a leg share: what is left after the leg spares
     * {@link #FALL_SPARES} of {@code givesWay}, in {@code givesWay} units.
     */
    public static float fallShare(float fallDamage, float givesWay) {
        if (fallDamage > 0f && givesWay > 0f)
            return Math.max(0f, fallDamage - FALL_SPARES * givesWay) / givesWay;
        return 0f;
    }

    /**
     * The fall damage for landing at {@code speed}, found by simulating a plain
     * fall until it reaches that speed.
     */
    public static float fallDamageAt(float speed) {
        // Written negated so that NaN also returns zero.
        if (!(speed > 0f))
            return 0f;
        final double g = 0.98;
        // The speed, capped at 40, is divided by 20 to give the per-tick target. Each simulated
        // tick adds 0.08 of gravity and then keeps 0.98 of the speed, summing the distance fallen
        // until the target is reached or 400 ticks pass.
        double distance = Math.min(speed, 40.0f) / 20.0; // the per-tick speed to reach, capped
        double fallen = 0.0;
        double v = 0.0;
        for (int tick = 0; tick < 400 && v < distance; tick++)
            fallen += v = (v + 0.08) * g;
        // the first three blocks of a fall do no damage
        return (float) Math.max(0.0, fallen - 3.0);
    }

    /**
     * Whether a blast would reach the body's legs: always when lying, otherwise
     * when it goes off below {@link #BLAST_LINE} of the standing height.
     *
     * @param blastY   where the blast came from; not finite when unknown
     * @param feetY    the body's feet
     * @param standing the standing height
     * @param lying    whether the body is lying down
     */
    public static boolean blastAtLegs(double blastY, double feetY, double standing, boolean lying) {
        // An unknown source, passed as a non-finite value, never reaches the legs.
        if (!Double.isFinite(blastY))
            return false;
        return lying || blastY < feetY + standing * BLAST_LINE;
    }
}
