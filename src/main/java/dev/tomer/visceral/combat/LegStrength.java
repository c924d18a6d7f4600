/*
 * Scales a leg's durability with body size, taking a vanilla zombie's volume and health as the
 * reference. sizeHealth turns hitbox dimensions into a health bar, and blowsToGiveWay counts blows
 * against 60% of such a bar.
 */
package dev.tomer.visceral.combat;

/**
 * How much a leg takes before it gives way, scaled with body size against a
 * vanilla zombie. Pure math.
 */
public final class LegStrength {

    /** A vanilla zombie's hitbox volume - the reference mob. */
    static final double ZOMBIE_VOLUME = 0.702;

    /** The reference zombie's max health. */
    static final float ZOMBIE_HEALTH = 20f;

    /** Exponent on the size scale - how sharply durability climbs with mass. */
    static final double SIZE_POWER = 0.75;

    private LegStrength() {}

    /**
     * The health bar a leg resists, from the body's hitbox size relative to
     * the reference zombie.
     *
     * @param width  the body's hitbox width
     * @param height the body's hitbox height
     * @return the health bar a leg resists
     */
    public static float sizeHealth(double width, double height) {
        double vol = Math.max(1.0E-6, width * width * height);
        // The cube root turns the volume ratio into a linear size ratio. A 0.6 by 1.95 box matches
        // the reference and gives 20, and doubling both sides gives scale 2 and about 33.6.
        double scale = Math.cbrt(vol / ZOMBIE_VOLUME);
        return (float) (ZOMBIE_HEALTH * Math.pow(scale, SIZE_POWER));
    }

    /**
     * Blows of weight {@code blow} until 60% of a leg's {@code bar} is used up.
     *
     * @param bar  the health bar the leg resists
     * @param blow the weight of one blow
     * @return the blow count that gives the leg way
     */
    public static int blowsToGiveWay(float bar, float blow) {
        double need = bar * 0.6;
        // With bar 20 the need is 12, so blows of 5 take ceil(2.4) = 3. The small offset stops a
        // float error just above an exact count, like 3.0000001, from adding a blow. A zero or
        // negative blow never gives way.
        return blow <= 0f ? Integer.MAX_VALUE
                : (int) Math.ceil(need / blow - 1.0E-4);
    }
}
