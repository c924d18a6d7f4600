/*
 * Works out burst forces and brood survival from plain numbers alone; SlimeBurst supplies damage,
 * distances and motions and compares the results with its threshold. aliveBrood seeds its own
 * random, so the same slime and force always give the same count.
 */
package dev.tomer.visceral.hit;

import java.util.SplittableRandom;

/**
 * Pure math for {@link SlimeBurst}: the force of blows, falls and sudden stops, and how much
 * of a brood survives a burst. Kept free of live game state.
 */
public final class SlimeBurstMath {
    private SlimeBurstMath() {}

    // force per point of damage, by kind of hit
    private static final double BLAST = 1.2;
    private static final double CRUSH = 1.0;
    private static final double MELEE = 0.4;

    /** The force, as a multiple of the threshold, at which the whole brood dies. */
    static final double SHREDS_AT = 2.0;

    /**
     * Force of a blow: its damage scaled by kind. Explosions, crushing and melee count;
     * other kinds give no force.
     */
    public static double blowForce(HitKind kind, double damage) {
        // Negative damage counts as zero. Example: 10 explosion damage gives 12, and 10 melee
        // damage gives 4.
        double d = Math.max(0, damage);
        return d * switch (kind) {
            case EXPLOSION -> BLAST;
            case CRUSH -> CRUSH;
            case MELEE -> MELEE;
            default -> 0.0;
        };
    }

    /**
     * Force of a fall: zero below {@code burstsAt}, above it {@code force} scaled by how far
     * past it the fall went. A damage multiplier above 1 doesn't add to it.
     */
    public static double fallForce(double distance, double damageMultiplier, double burstsAt, double force) {
        if (burstsAt <= 0 || damageMultiplier <= 0) return 0;
        // Example with burstsAt 10 and a distance of 15: a multiplier of 0.5 gives 7.5 and no
        // force, while a multiplier of 2 is capped at 1 and gives force times 1.5.
        double felt = distance * Math.min(1.0, damageMultiplier);
        return felt >= burstsAt ? force * felt / burstsAt : 0;
    }

    /** Force of a sudden stop: the speed lost, per second (20 ticks). */
    public static double stopped(double beforeX, double beforeY, double beforeZ,
                                 double afterX, double afterY, double afterZ) {
        double before = Math.sqrt(beforeX * beforeX + beforeY * beforeY + beforeZ * beforeZ);
        double after = Math.sqrt(afterX * afterX + afterY * afterY + afterZ * afterZ);
        // Example: 1.0 blocks per tick before and 0.2 after gives 16; speeding up gives 0.
        return Math.max(0, before - after) * 20.0;
    }

    /**
     * How many of {@code broodSize} survive a burst: all at the threshold, none at
     * {@link #SHREDS_AT} times it, and in between each is rolled from the seed.
     */
    public static int aliveBrood(int broodSize, double force, double burstsAt, long broodSeed) {
        if (broodSize <= 0) return 0;
        // Example with a threshold of 10 and force 15: over is 0.5, so each child survives at 50%.
        // At force 10 every roll passes, and at 20 or more none do. The 1e-6 floor avoids dividing
        // by zero when the threshold is 0.
        double over = (force - burstsAt) / Math.max(1.0e-6, burstsAt * (SHREDS_AT - 1.0));
        double alive = 1.0 - Math.max(0, Math.min(1, over));
        // seeded, so the same burst gives the same count
        var per = new java.util.SplittableRandom(broodSeed);
        int surviving = 0;
        for (int i = 0; i < broodSize; i++) {
            surviving += per.nextDouble() < alive ? 1 : 0;
        }
        return surviving;
    }
}
