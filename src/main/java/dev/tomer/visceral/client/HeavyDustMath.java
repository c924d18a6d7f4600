/*
 * Pure arithmetic for heavy-landing dust: the weight test, grains per landing, grain speed, spread
 * radius, and a refilling per-second budget that HeavyDust draws from.
 */
package dev.tomer.visceral.client;

/** Grain counts, speeds and rate budget for the dust of heavy landings. */
public final class HeavyDustMath {
    public static final double MIN_SPEED = 3.5;

    public static final int MAX_PER_PART = 14;

    public static final int MAX_PER_BODY = 28;

    public static final int MAX_PER_SECOND = 240;

    public static final double PART_COOLDOWN = 0.25;

    private HeavyDustMath() {}

    public static boolean heavy(double weight, double minWeight) {
        // NaN or infinite weights never count, and a negative minimum is treated as zero.
        return Double.isFinite(weight) && weight >= Math.max(0.0, minWeight);
    }

    public static int grains(double speed, double weight, double partShare, double minWeight) {
        if (!heavy(weight, minWeight) || speed < MIN_SPEED) {
            return 0;
        }
        double part = Math.max(0.0, weight * Math.max(0.0, Math.min(1.0, partShare)));
        // Example: speed 8.5, weight 4 and part share 0.25 give part 1, so 2 + 5 × 0.9 × 1 = 6.5,
        // rounded to 7.
        double n = 2.0 + (speed - MIN_SPEED) * 0.9 * Math.sqrt(part);
        return (int) Math.max(0L, Math.min(MAX_PER_PART, Math.round(n)));
    }

    public static double grainSpeed(double speed) {
        // Example: speed 10 gives 0.23; the 0.30 cap is reached near speed 13.9.
        return Math.min(0.30, 0.05 + Math.max(0.0, speed) * 0.018);
    }

    public static double reach(double partHalfWidth) {
        // Example: half-width 0.25 gives 0.30; the result always stays between 0.15 and 1.
        return Math.max(0.15, Math.min(1.0, partHalfWidth * 1.20));
    }

    public static final class Budget {
        private double left = MAX_PER_SECOND;

        private double last = Double.NaN;

        public int take(int wanted, double now) {
            if (!Double.isNaN(last) && now > last) {
                // Refills at 240 per elapsed second, capped at 240. The first call, or a clock
                // that has not advanced, adds nothing.
                left = Math.min(MAX_PER_SECOND, left + (now - last) * MAX_PER_SECOND);
            }
            last = now;
            // Grants at most the whole units left: 3.7 left with 5 wanted grants 3.
            int n = (int) Math.max(0.0, Math.min(wanted, Math.floor(left)));
            left -= n;
            return n;
        }
    }
}
