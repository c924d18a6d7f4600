/*
 * Holds the pure arithmetic for the blood on one body, kept as sixteen cells: where a hit lands,
 * and how blood adds, runs upward, fades, dries and washes off. It also blends the cells to a
 * point, tints them for drawing and packs them for the network. Each cell stores an amount as of
 * its stamp time; what shows is that amount times an exponential fade since the stamp. So every
 * write first takes the visible amount and then re-stamps, which restarts the fade from now. A
 * separate wet time drives dryness, and callers always pass the clock in as now.
 */
package dev.tomer.visceral.blood;

/**
 * The blood on a body: sixteen cells, four height bands by front or back and
 * right or left, each with an amount, a colour, and how long it has dried.
 *
 * <p>Pure and dependency-free: the clock and where blood lands are the
 * caller's business.
 */
public final class CoatMath {

    private CoatMath() {}

    /** Height bands: 0 head, 1 chest and shoulders, 2 hips and thighs, 3 knees
     *  and calves. */
    public static final int BANDS = 4;
    /**
     * BANDS times four sides. A cell index is band * 4 + side, where side 0 is front right, 1
     * front left, 2 back right and 3 back left.
     */
    public static final int CELLS = 16;

    /** Where each band starts, as a fraction of the body from the top. */
    static final float[] BAND_START = {0.0f, 0.28f, 0.52f, 0.80f};

    /** The time constant of the fade, in ticks: what is left is e^(-t/FADE_TICKS). */
    public static final double FADE_TICKS = 9000.0;

    /** The time constant of drying, in ticks: dryness is 1 - e^(-t/DRY_TICKS). */
    public static final double DRY_TICKS = 2400.0;

    /** Below this it is not visible at all, so "visible" and "there" agree. */
    public static final float GONE = 0.03f;

    /** A write stamped further into the future than this is not shown. */
    public static final long FUTURE_SLACK = 200L;

    /**
     * One body's coat. The four arrays are indexed by cell.
     */
    public static final class Coat {
        public final float[] amount = new float[CELLS];
        public final int[] colour = new int[CELLS];
        /** When the blood here was last added to or washed, in ticks. */
        public final long[] stamp = new long[CELLS];
        /** When the blood in the cell was last as wet as fresh blood, in ticks;
         *  {@link #dryness} counts from here. */
        public final long[] wet = new long[CELLS];

        public Coat copy() {
            // Copies all four arrays, so the copy and the original can change independently.
            Coat c = new Coat();
            System.arraycopy(amount, 0, c.amount, 0, CELLS);
            System.arraycopy(colour, 0, c.colour, 0, CELLS);
            System.arraycopy(stamp, 0, c.stamp, 0, CELLS);
            System.arraycopy(wet, 0, c.wet, 0, CELLS);
            return c;
        }
    }

    /** The cell of a band (clamped) and side. */
    public static int cell(int band, boolean front, boolean right) {
        // Out-of-range bands are clamped; for example, band 5 front left is cell 13.
        int b = Math.max(0, Math.min(BANDS - 1, band));
        int s = (front ? 0 : 2) + (right ? 0 : 1);
        return b * 4 + s;
    }

    public static int bandOf(int cell) {
        return cell / 4;
    }

    public static boolean frontOf(int cell) {
        return (cell & 2) == 0;
    }

    public static boolean rightOf(int cell) {
        // Even sides are right, so cells 0, 2, 4 and so on are right-side cells.
        return (cell % 4) % 2 == 0;
    }

    public static int band(double height) {
        // Scans from the bottom band up and takes the first band whose start the height has
        // reached. For example, 0.5 is band 1 and 0.52 is band 2; any height below 0.28, negatives
        // included, is band 0.
        for (int b = BANDS - 1; b > 0; b--) {
            if (height >= BAND_START[b]) {
                return b;
            }
        }
        return 0;
    }

    /** The cell a point on the body is in. Height 0 at the head top, 1 at the
     *  soles; side and depth zero or below pick the right and the front. */
    public static int at(double height, double side, double depth) {
        return cell(band(height), depth <= 0.0, side <= 0.0);
    }

    /** How much of a freshly painted cell is still there after {@code ticks}. */
    public static float fade(double ticks) {
        // Zero, negative or NaN time keeps all of it; 9000 ticks leave about 0.37.
        return ticks > 0.0 ? (float) Math.exp(-ticks / FADE_TICKS) : 1.0f;
    }

    /** The amount that is actually visible: faded, zero below {@link #GONE},
     *  at most one. Blood stamped further than {@link #FUTURE_SLACK} past
     *  {@code now} is not shown. */
    public static float visible(Coat c, int cell, long now) {
        // Zero, negative or NaN amounts show nothing, and so does a stamp more than FUTURE_SLACK
        // ahead; a stamp less far ahead gets a fade of 1.
        if (!(c.amount[cell] > 0.0f) || c.stamp[cell] > now + FUTURE_SLACK) {
            return 0.0f;
        }
        // For example, amount 0.5 stamped 9000 ticks ago shows about 0.18; anything under 0.03
        // shows as zero.
        float v = c.amount[cell] * fade(now - c.stamp[cell]);
        return v < GONE ? 0.0f : Math.min(1.0f, v);
    }

    /**
     * How dry a cell's blood is, 0 to 1 (see {@link Coat#wet}). A wet time
     * ahead of {@code now} counts as not dry at all.
     */
    public static float dryness(Coat c, int cell, long now) {
        // After 2400 ticks a cell is about 0.63 dry, and after 7200 ticks about 0.95.
        double age = Math.max(0L, now - c.wet[cell]);
        return (float) (1.0 - Math.exp(-age / DRY_TICKS));
    }

    public static boolean empty(Coat c, long now) {
        for (int i = 0; i < CELLS; i++) {
            if (visible(c, i, now) > 0.0f) {
                return false;
            }
        }
        return true;
    }

    /** The visible amount on the most stained cell. */
    public static float most(Coat c, long now) {
        float m = 0.0f;
        for (int i = 0; i < CELLS; i++) {
            m = Math.max(m, visible(c, i, now));
        }
        return m;
    }

    /**
     * Blood lands on a cell: fresh, or more on top, the new colour taking over
     * by how much of it there is. Returns what was actually added; a full cell
     * takes nothing more.
     */
    public static float add(Coat c, int cell, long now, int colour, float amount) {
        if (!(amount > 0.0f) || cell < 0 || cell >= CELLS) {
            return 0.0f;
        }
        // Works from the visible amount, so the amount and stamp written below restart the fade
        // from now.
        float was = visible(c, cell, now);
        float total = Math.min(1.0f, was + amount);
        float added = total - was;
        if (added <= 0.0f) {
            // A full cell: the colour shifts a little toward the new blood, and
            // it is partly re-wetted.
            c.colour[cell] = mix(c.colour[cell], colour & 0xFFFFFF, Math.min(0.5f, amount));
            // The drying age shrinks by 30%: a cell wet 1000 ticks ago becomes wet 700 ticks ago.
            // The max keeps a wet time that is already ahead of now from moving back.
            c.wet[cell] = Math.max(c.wet[cell], now - (long) ((now - c.wet[cell]) * 0.7));
            c.stamp[cell] = now;
            // Here total is the visible amount capped at one, so the cell stays full.
            c.amount[cell] = total;
            return 0.0f;
        }
        if (was <= 0.0f) {
            // An empty cell takes the new colour as it is and starts drying now.
            c.colour[cell] = colour & 0xFFFFFF;
            c.wet[cell] = now;
        } else {
            // More on it: the colours blend by how much of the cell each is,
            // and the drying age shrinks by the old blood's share.
            c.colour[cell] = mix(c.colour[cell], colour & 0xFFFFFF, added / total);
            long age = Math.max(0L, now - c.wet[cell]);
            // For example, 0.6 on the cell plus 0.6 more gives total 1 and adds 0.4. The colour
            // moves 40% toward the new one, and a 1000-tick drying age becomes 600.
            c.wet[cell] = now - (long) (age * (was / total));
        }
        c.amount[cell] = total;
        c.stamp[cell] = now;
        return added;
    }

    /**
     * A hit in one cell: all of it lands there, and half as much again on each
     * band above, on the same side, until the run is small.
     */
    public static float bleed(Coat c, int cell, long now, int colour, float amount) {
        float added = add(c, cell, now, colour, amount);
        int band = bandOf(cell);
        float run = amount;
        // Bands above have lower numbers. For example, 0.4 in band 3 puts 0.2 on band 2, 0.1 on
        // band 1 and 0.05 on band 0. The run stops once it is 0.02 or less before halving, and the
        // result sums only what each cell actually took.
        for (int b = band - 1; b >= 0 && run > 0.02f; b--) {
            run *= 0.5f;
            added += add(c, CoatMath.cell(b, frontOf(cell), rightOf(cell)), now, colour, run);
        }
        return added;
    }

    /** What a wash leaves: the cell scaled down to {@code keep} of what is
     *  there, never up. Returns what came off. */
    public static float wash(Coat c, int cell, long now, float keep) {
        float was = visible(c, cell, now);
        if (was <= 0.0f) {
            c.amount[cell] = 0.0f;
            return 0.0f;
        }
        // keep is clamped to 0..1, so a wash never adds blood, and anything left under GONE is
        // cleared to zero.
        float left = was * Math.max(0.0f, Math.min(1.0f, keep));
        c.amount[cell] = left < GONE ? 0.0f : left;
        // Re-stamped so the remaining amount fades from now.
        c.stamp[cell] = now;
        return was - c.amount[cell];
    }

    /** Washes every cell in bands 0 to {@code upTo}. Returns what came off. */
    public static float washBelow(Coat c, int upTo, long now, float keep) {
        float off = 0.0f;
        for (int i = 0; i < CELLS; i++) {
            // Bands 0 to upTo run from the head down; upTo 1 washes the head, chest and shoulders,
            // eight cells in all.
            if (bandOf(i) <= upTo) {
                off += wash(c, i, now, keep);
            }
        }
        return off;
    }

    /** How much blood one wound puts on its cell, by damage. */
    public static float perWound(float damage) {
        // For example, damage 6 gives 0.29, and from about 10.6 damage the amount stays at 0.45;
        // zero, negative or NaN damage gives nothing.
        return !(damage > 0.0f) ? 0.0f : clamp(0.08f + 0.035f * damage, 0.08f, 0.45f);
    }

    /** How much blood splashes back on the attacker, by damage; more when
     *  bare-handed. */
    public static float backSpatter(float damage, boolean bareHanded) {
        // For example, damage 5 gives 0.14, or 0.252 bare-handed; the clamp keeps even zero damage
        // at 0.04.
        float base = clamp(0.04f + 0.02f * damage, 0.04f, 0.25f);
        return bareHanded ? base * 1.8f : base;
    }

    // -- coverage at a point ------------------------------------------------------

    /** Where each band's centre falls, as a fraction of the body from the top,
     *  in band order. */
    static final double[] CENTRES = {0.12, 0.40, 0.66, 0.90};

    /** The shown amounts blended to a point on the body: between the two
     *  nearest band centres, and across sides and front and back. */
    public static float coverage(float[] shown, double height, double side, double depth) {
        // For example, height 0.5 falls between centres 0.40 and 0.66, so lo is 1 and t is about
        // 0.38. Heights of 0.90 and above use band 3 alone, and heights of 0.12 and below use band
        // 0 alone.
        double h = Math.max(0.0, Math.min(1.0, height));
        int lo;
        double t;
        if (h <= CENTRES[0]) {
            lo = 0;
            t = 0.0;
        } else if (h >= CENTRES[BANDS - 1]) {
            lo = BANDS - 2;
            t = 1.0;
        } else {
            lo = 0;
            t = 0.0;
            for (int b = 0; b < BANDS - 1; b++) {
                if (h < CENTRES[b + 1]) {
                    lo = b;
                    t = (h - CENTRES[b]) / (CENTRES[b + 1] - CENTRES[b]);
                    break;
                }
            }
        }
        // Side and depth map to weights: 0 gives an even 0.5 split, about -0.56 or less gives all
        // right or all front, and about 0.56 or more gives all left or all back.
        double right = clamp01(0.5 - side * 0.9);
        double front = clamp01(0.5 - depth * 0.9);
        double lower = patchMix(shown, lo, right, front);
        double upper = patchMix(shown, lo + 1, right, front);
        return (float) (lower + (upper - lower) * t);
    }

    private static double patchMix(float[] shown, int band, double right, double front) {
        double fr = shown[cell(band, true, true)];
        double fl = shown[cell(band, true, false)];
        double br = shown[cell(band, false, true)];
        double bl = shown[cell(band, false, false)];
        // Blends right with left, then front with back: a bilinear mix of the band's four cells.
        double f = fr * right + fl * (1.0 - right);
        double b = br * right + bl * (1.0 - right);
        return f * front + b * (1.0 - front);
    }

    // -- what the renderers paint ------------------------------------------------

    /** The visible amount of every cell, into {@code out}. */
    public static void shown(Coat c, long now, float[] out) {
        for (int i = 0; i < CELLS; i++) {
            out[i] = visible(c, i, now);
        }
    }

    /** A colour as RGB fractions, darkened up to half as it dries. */
    public static void tone(int colour, float dry, float[] out) {
        // Fully dry blood keeps half of each channel; for example, 0xC00000 at dryness 1 gives red
        // of about 0.38.
        float d = 1.0f - 0.5f * clamp(dry, 0.0f, 1.0f);
        out[0] = ((colour >> 16) & 0xFF) / 255.0f * d;
        out[1] = ((colour >> 8) & 0xFF) / 255.0f * d;
        out[2] = (colour & 0xFF) / 255.0f * d;
    }

    // -- what the network sends --------------------------------------------------

    /** Cell amount as the byte it travels as. */
    public static int amountByte(Coat c, int cell, long now) {
        // For example, a visible 0.5 travels as 128.
        return Math.round(visible(c, cell, now) * 255.0f);
    }

    /** Ticks the cell's blood has been drying, clamped to 0..240000, for the wire. */
    public static int age(Coat c, int cell, long now) {
        // A wet time ahead of now gives a negative age, which is sent as zero.
        return (int) Math.max(0L, Math.min(240000L, now - c.wet[cell]));
    }

    /** Writes a cell as received (clamped), stamped {@code now}. */
    public static void set(Coat c, int cell, long now, int amount, int colour, int age) {
        // The amount arrives as 0..255. The wet time is rebuilt from the received age, and the
        // stamp is set to now, so the fade here starts over from the received amount.
        c.amount[cell] = Math.max(0, Math.min(255, amount)) / 255.0f;
        c.colour[cell] = colour & 0xFFFFFF;
        c.stamp[cell] = now;
        c.wet[cell] = now - Math.max(0, age);
    }

    public static int mix(int a, int b, float t) {
        float s = clamp(t, 0.0f, 1.0f);
        // Each channel moves t of the way from a to b and is rounded; for example, 0xFF0000 toward
        // black at 0.25 gives red 191. Bits above the low 24 are dropped.
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * s);
        int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * s);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * s);
        return (r << 16) | (g << 8) | bl;
    }

    static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    private static double clamp01(double v) {
        return v < 0.0 ? 0.0 : (v > 1.0 ? 1.0 : v);
    }
}
