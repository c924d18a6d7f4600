/*
 * Derives every per-slime number from one seed folded out of the uuid, so any side with the seed
 * gets the same hold length, brood size and slot layout. SlimeBrood and SlimeBurst use these
 * helpers in both the hold and the burst.
 */
package dev.tomer.visceral.hit;

import java.util.UUID;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Slime;

/**
 * Shared numbers for splitting slimes and their brood, all taken from the slime's uuid so
 * that every side gets the same ones.
 */
public final class SlimeSplit {
    public static final int SPLIT_AFTER_TICKS = 5;
    /** The {@code deathTime} at which a dead slime is removed. */
    public static final int REMOVED_AT = 20;

    /** Length of the hold, in ticks. */
    public static final int MIN_HOLD_TICKS = 60;   // 3 s
    public static final int MAX_HOLD_TICKS = 100;  // 5 s

    /** Remaining hold ticks of the tear at the end of the hold. */
    public static final int TEAR_TICKS = 14;

    private SlimeSplit() {}

    /** Only slimes bigger than size 1 split. */
    public static boolean splits(int size) {
        return size > 1;
    }

    public static boolean splits(LivingEntity entity) {
        return entity instanceof Slime slime && splits(slime.getSize());
    }

    /** Moves a death time forward to at least {@code SPLIT_AFTER_TICKS} before removal. */
    public static int fastForward(int deathTime) {
        // Example: deathTime 3 becomes 15, and 18 stays 18.
        return Math.max(deathTime, REMOVED_AT - SPLIT_AFTER_TICKS);
    }

    public static long seed(UUID uuid) {
        // XOR folds the uuid's two halves into one long.
        return uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits();
    }

    /** How many it pours out: 2..4, from its own seed - every peer counts the same. */
    public static int broodCount(long seed) {
        // nextInt(3) gives 0 to 2, so the count is 2 to 4 and fits the freed bit mask.
        return 2 + net.minecraft.util.RandomSource.create(seed).nextInt(3);
    }

    /** How long it is held, from its seed. */
    public static int holdTicks(long seed) {
        // The unsigned shift keeps the value non-negative and floorMod by 41 gives 0 to 40, so the
        // hold is 60 to 100 ticks; for example, a remainder of 5 gives 65.
        return MIN_HOLD_TICKS + (int) Math.floorMod(seed >>> 7, (long) (MAX_HOLD_TICKS - MIN_HOLD_TICKS + 1));
    }

    /** Offset of brood slot {@code t} in a 2x2 grid, scaled by the slime's size. */
    public static double[] home(int t, int size) {
        double spread = size / 4.0;
        // Example with size 4 and spread 1: slot 0 is (-0.5,-0.5), 1 is (0.5,-0.5), 2 is
        // (-0.5,0.5) and 3 is (0.5,0.5).
        return new double[]{(t % 2 - 0.5) * spread, (t / 2 - 0.5) * spread};
    }

    /** The nearest unfreed seed in the direction ({@code dx}, {@code dz}), or -1 if there are none left. */
    public static int nearest(int count, int freed, double dx, double dz) {
        int best = -1;
        double bestDot = -Double.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            if ((freed & 1 << i) != 0) continue;
            double[] h = home(i, 4); // fixed size: only the direction matters
            double dot = h[0] * dx + h[1] * dz;
            // The strict comparison keeps the lower index on ties: for direction (1,0) with
            // nothing freed, slots 1 and 3 both score 0.5, and 1 wins.
            if (dot > bestDot) {
                bestDot = dot;
                best = i;
            }
        }
        return best;
    }

}
