/*
 * Maps health, shown health and absorption onto the row-of-ten containers that the vanilla heart
 * renderer loops over. Above the thresholds, bar squeezes health into one 20-point row of lit
 * halves and caps absorption at one row; multiplier and label give the suffix telling how many
 * rows the capacity stands for. The Bar record then derives container count, row count, row
 * spacing and the absorption row from those numbers.
 */
package dev.tomer.visceral.client;

/**
 * Heart row math for large health and absorption values.
 *
 * Vanilla draws rows of ten containers of two halves each. Past {@link #TAKES_OVER} health the
 * bar is scaled down to one row, and absorption past {@link #NORMAL} is scaled to one row too.
 */
public final class HeartScale {
    /** One full row is twenty health points; a heart container holds two. */
    public static final float NORMAL = 20f;

    /** Health above this is drawn on a scaled bar. */
    public static final float TAKES_OVER = 2 * NORMAL;

    /** Containers drawn before a wrap: vanilla's row length. */
    public static final int ROW = 10;

    private HeartScale() {}

    /** Whether health or absorption exceeds {@link #TAKES_OVER}. */
    public static boolean takesOver(float maxHealth, float absorption) {
        // The test is strictly greater than, so exactly 40 is not scaled.
        return maxHealth > TAKES_OVER || absorption > TAKES_OVER;
    }

    /** Whether the HUD must replace vanilla's health containers. */
    public static boolean healthScaled(float maxHealth) {
        return maxHealth > TAKES_OVER;
    }

    /** Whether the HUD must replace vanilla's absorption containers. */
    public static boolean absorptionScaled(float absorption) {
        return absorption > NORMAL;
    }

    /** {@code value} as lit half-units out of a 20-unit row, with {@code capacity} as the full row. */
    public static int scaledHalves(float value, float capacity) {
        // Zero, negative or NaN capacity and a non-positive value light nothing.
        if (value <= 0f || capacity <= 0f) {
            return 0;
        }
        double share = Math.min(1.0, value / (double) capacity);
        // The small epsilon keeps exact fractions from rounding up through floating error. For
        // example, 30 of 60 gives exactly 10 halves, while 31 of 60 gives 10.33, rounded up to 11.
        int halves = (int) Math.ceil(share * ROW * 2 - 1e-6);
        // Any positive value lights at least one half, and never more than 20.
        return Math.max(1, Math.min((int) NORMAL, halves));
    }

    /** Rows represented by {@code capacity}: capacity / 20 rounded, at least 2. */
    public static int multiplier(float capacity) {
        if (!(capacity > 0f)) {
            return 1;
        }
        // Examples: 50 / 20 = 2.5 rounds to 3, and 30 / 20 = 1.5 rounds to 2. Smaller capacities
        // still read x2; a non-positive or NaN capacity gives 1.
        return Math.max(2, Math.round(capacity / NORMAL));
    }

    /** The multiplier suffix drawn beside the bar. */
    public static String label(float capacity) {
        return "x" + multiplier(capacity);
    }

    /** The values and row geometry used by the HUD renderer. */
    public record Bar(float maxHealth, int health, int lastHealth, int absorption) {
        public int containers() {
            // Two points per container, rounded up: 20 gives 10, 21 gives 11.
            return (int) Math.ceil(maxHealth / 2.0);
        }

        public int rows() {
            // Health and absorption share the rows: maxHealth 20 plus absorption 20 gives 40 / 2 /
            // 10 = 2 rows.
            return Math.max(1, (int) Math.ceil((maxHealth + absorption) / 2f / ROW));
        }

        public int rowHeight() {
            // Rows draw closer as they multiply: 2 rows give 10, 4 give 8, and 9 or more give 3.
            return Math.max(10 - (rows() - 2), 3);
        }

        /** Zero-based row that contains the last absorption container, or -1 when there is none. */
        public int absorptionRow() {
            if (absorption <= 0) {
                return -1;
            }
            // Example: maxHealth 20 and absorption 4 put the last container at index 10 + 2 - 1 =
            // 11, which is row 1.
            int last = containers() + (int) Math.ceil(absorption / 2.0) - 1;
            return last / ROW;
        }
    }

    /**
     * Converts raw health readouts to the numbers the vanilla renderer loops over.
     *
     * Scaled health becomes one full row with its health and shown health as lit halves of it;
     * otherwise the values pass through rounded up. Scaled absorption becomes one full row.
     */
    public static Bar bar(float maxHealth, float health, float shown, float absorption) {
        // Health or shown health above maxHealth widens the bar, so they always fit inside it.
        float max = Math.max(maxHealth, Math.max(health, shown));
        float barMax;
        int h;
        int last;
        if (healthScaled(max)) {
            barMax = NORMAL;
            // Example: max 100 and health 50 light 10 of the 20 halves.
            h = scaledHalves(health, max);
            last = scaledHalves(shown, max);
        } else {
            barMax = max;
            h = (int) Math.ceil(health);
            last = (int) Math.ceil(shown);
        }
        int a;
        if (absorptionScaled(absorption)) {
            // Absorption over 20 is drawn as one full row.
            a = (int) NORMAL;
        } else {
            a = (int) Math.ceil(Math.max(0f, absorption));
        }
        return new Bar(barMax, h, last, a);
    }
}
