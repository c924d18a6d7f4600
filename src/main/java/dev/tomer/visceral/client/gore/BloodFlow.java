/*
 * Pure arithmetic for blood pools, drops and drips, with no world access. Callers pass box lists,
 * heights, blob coordinates and ARGB colours, and get back sides, cell kinds, counts, chances and
 * new colours. A plane is a 16 by 16 grid of blobs indexed by u and v in 0..15. Sides are numbered
 * 0..3 for beyond -u, +u, -v and +v, and classify, sideOf, fold, acceptDrip's encoding and
 * spreadChance all share that numbering.
 */
package dev.tomer.visceral.client.gore;

/**
 * The maths of how a blood memory finds its footing and spreads, kept apart
 * from the reading and writing of the plane. Two rules it enforces above all.
 * Never climb: a step half a block up is a wall, not something to seep across.
 * And a pool of only a few blocks never moves at all, because a puddle that
 * wanders off empties itself and the memory with it.
 */
public final class BloodFlow {

    /** Side indices: beyond -u, +u, -v and +v. */
    public static final int MINUS_U = 0, PLUS_U = 1, MINUS_V = 2, PLUS_V = 3;

    /** How far the next block's top may differ from this one and still count as the same height. */
    public static final double STEP_ACROSS = 0.13;
    /** Two tops this close along are one surface. A kerb is not that. */
    static final double SAME_HEIGHT_SLACK = 0.03;
    /** Step-down this small is not a step. It is a weathered block. */
    public static final double STEP_DOWN = 0.6;
    /** The thinnest a lobe gets, as a fraction of full. */
    public static final float LOBE_MIN = 0.55f;

    public enum Side { SAME_HEIGHT, LEDGE, WALL }

    /** What a step into the next block leaves the blood standing on. */
    public static Side across(double here, double there) {
        // A NaN top means nothing below, so it counts as a ledge. With here at 1.0, a top of 0.9
        // is SAME_HEIGHT, 0.8 is a LEDGE (below 0.87) and 1.2 is a WALL (above 1.13).
        if (Double.isNaN(there) || there < here - STEP_ACROSS) return Side.LEDGE;
        return there <= here + STEP_ACROSS ? Side.SAME_HEIGHT : Side.WALL;
    }

    /** The top of the shape column aimed at this point, or NaN over nothing. */
    public static double columnTop(double[][] boxes, double x, double z) {
        double top = Double.NaN;
        for (double[] b : boxes) {
            // Indices 0 and 3 bound x, 2 and 5 bound z, and 4 is the top, with edges inclusive.
            // The negated comparison is true while top is still NaN, so the first box over the
            // point is always taken; after that only a higher top replaces it.
            if (x >= b[0] && x <= b[3] && z >= b[2] && z <= b[5]
                    && !(b[4] <= top)) top = b[4];
        }
        return top;
    }

    /**
     * The highest top that does not rise past a plane, from a block's whole
     * box list. Kept separate from {@link #columnTop}, which looks at one
     * point.
     */
    public static double topNear(double[][] boxes, double h, double slack) {
        double best = Double.NaN;
        for (double[] b : boxes) {
            // Same NaN trick as columnTop: the first top at most h plus slack is taken, then only
            // higher ones. If every top rises past the plane the result stays NaN.
            if (b[4] <= h + slack && !(b[4] <= best)) best = b[4];
        }
        return best;
    }

    /** Whether a top a touch below the anchor is a short worn step the fluid covers. */
    public static boolean stepsDown(double plane, double top) {
        // The 0.01 margin stops a top level with the plane, up to rounding, from counting as a
        // step. With plane 1.0, a top of 0.5 steps down, but 0.3 does not because its drop of 0.7
        // exceeds STEP_DOWN.
        return !Double.isNaN(top) && top < plane - 0.01 && plane - top <= STEP_DOWN;
    }

    /**
     * Irregular thickness around a patch. Two low sines in the angle make it
     * lumpy, never glassy, and never thinner than {@link #LOBE_MIN}.
     */
    public static float lobe(double angle, float p1, float p2) {
        // w already spans 0..1, since it is 0.5 plus or minus two quarters. With both sines at +1
        // the result is 1.0; with both at -1 it is LOBE_MIN, 0.55.
        double w = 0.5 + 0.25 * Math.sin(2.0 * angle + p1) + 0.25 * Math.sin(3.0 * angle + p2);
        return (float) (LOBE_MIN + (1.0 - LOBE_MIN) * Math.max(0.0, Math.min(1.0, w)));
    }

    /** Ticks a pool takes to grow to its full budget. */
    public static final int GROW_TICKS = 20;
    /** The furthest a pool runs along one plane, in blocks. */
    public static final int MAX_REACH = 6;
    /** Below this a puddle does not wander, it keeps to its own patch. */
    public static final int BIG_POOL = 100;
    /** Steps a coat takes to dry. */
    public static final int DRY_STEPS = 6;
    /** Longest a coat takes to dry fully, in seconds. */
    static final double MAX_DRY_SECONDS = 90.0;

    /** Blocks a pool of this many blobs can range. */
    public static double maxRadius(int budget) {
        // The max keeps the square root defined for zero or negative budgets. A budget of 100
        // gives sqrt(31.8), about 5.64, times 1.6 plus 2, about 11.0 blocks.
        return Math.sqrt(Math.max(1, budget) / Math.PI) * 1.6 + 2.0;
    }

    public enum Cell { INSIDE, SPREAD, DRIP, DROP }

    private BloodFlow() {
    }

    public static int growthPerTick(int budget) {
        // This is the ceiling of budget over GROW_TICKS, so a full budget fills within 20 ticks,
        // at no less than 3 a tick. A budget of 100 gives 5, and 30 gives 3.
        return Math.max(3, (budget + GROW_TICKS - 1) / GROW_TICKS);
    }

    /** How far a big pool runs past its own block. A small one stays put. */
    public static int reach(int budget) {
        if (budget < BIG_POOL) return 0;
        // A budget of 100 gives sqrt(100) / 5 = 2, 400 gives 4, and 900 or more hits the cap of 6.
        return Math.max(2, Math.min(MAX_REACH, (int) Math.round(Math.sqrt(budget) / 5.0)));
    }

    /** What a blob's neighbour offers, by its drop. Only the offer matters. */
    public static Side side(double plane, double neighbourTop) {
        // This has the same shape as across but uses the tighter SAME_HEIGHT_SLACK of 0.03. With
        // plane 1.0, a neighbour at 0.9 is already a LEDGE and one at 1.05 a WALL.
        if (Double.isNaN(neighbourTop) || neighbourTop < plane - SAME_HEIGHT_SLACK) return Side.LEDGE;
        return neighbourTop <= plane + SAME_HEIGHT_SLACK ? Side.SAME_HEIGHT : Side.WALL;
    }

    /**
     * What a (possibly off-plane) blob is for a pool.
     *
     * @param sides what lies beyond u<0, u>15, v<0, v>15, in that order
     */
    public static Cell classify(int u, int v, int reach, Side[] sides) {
        // du and dv count how many blobs past the plane the blob lies on each axis, or 0 within
        // 0..15. Both u = -2 and u = 17 give du = 2.
        int du = u < 0 ? -u : u > 15 ? u - 15 : 0;
        int dv = v < 0 ? -v : v > 15 ? v - 15 : 0;
        if (du == 0 && dv == 0) return Cell.INSIDE;
        Side su = du == 0 ? null : sides[u < 0 ? 0 : 1];
        Side sv = dv == 0 ? null : sides[v < 0 ? 2 : 3];
        // An axis passes if the blob is inside along it, or if the side it left by is flat and
        // within reach. With reach 2: u = 17, v = 5 and sides[1] SAME_HEIGHT spreads; u = 18
        // drops; u = 16 with sides[1] LEDGE drips. A corner blob needs both sides flat to spread
        // and can never drip.
        boolean okU = su == null || (su == Side.SAME_HEIGHT && du <= reach);
        boolean okV = sv == null || (sv == Side.SAME_HEIGHT && dv <= reach);
        if (okU && okV) return Cell.SPREAD;
        // It drips only one blob past a single edge, and only where that edge
        // ends in free air.
        if ((du == 1 && dv == 0 && su == Side.LEDGE) || (dv == 1 && du == 0 && sv == Side.LEDGE)) return Cell.DRIP;
        return Cell.DROP;
    }

    /** Which wall a folded blob runs down. */
    public static int sideOf(int u, int v) {
        // For a corner blob u is tested first, so u = -1, v = -1 gives side 0.
        return u < 0 ? 0 : u > 15 ? 1 : v < 0 ? 2 : 3;
    }

    /** Where along that wall, from the kept coordinate. */
    public static int along(int u, int v) {
        // When u is in range the blob lies past a v edge and u is its place along it. Otherwise v
        // is used, clamped to 0..15, so a corner maps to the wall's end.
        return u >= 0 && u <= 15 ? Math.max(0, Math.min(15, u)) : Math.max(0, Math.min(15, v));
    }

    /** Drips a pool may carry by default, and how many blobs apart they keep along one side. */
    public static final int MAX_DRIPS_PER_POOL = 3;
    public static final int DRIP_SPACING = 3;
    public static final int MAX_DRIPS_BIG_POOL = 6;

    /** Whether a drip may start here. Drips taken so far are encoded side*16+along. */
    public static boolean acceptDrip(int[] taken, int count, int side, int at) {
        return acceptDrip(taken, count, side, at, MAX_DRIPS_PER_POOL);
    }

    /** As {@link #acceptDrip} under a caller-chosen cap. */
    public static boolean acceptDrip(int[] taken, int count, int side, int at, int limit) {
        // This fails once the cap or the array is full. A drip is refused within 2 blobs of a
        // taken one on the same side. With 21 taken (side 1, along 5), along 3..7 on side 1 are
        // refused and 8 is accepted.
        if (count >= limit || count >= taken.length) return false;
        for (int i = 0; i < count; i++) {
            if (taken[i] / 16 == side && Math.abs(taken[i] % 16 - at) < DRIP_SPACING) return false;
        }
        return true;
    }

    /** How long a trickle drawn is, in blobs, from one random fraction. */
    public static int runLength(double r01) {
        // r01 in 0..1 gives 3 to 7 blobs; the min keeps r01 of exactly 1 at 7.
        return 3 + Math.min(4, (int) (r01 * 5.0));
    }

    /** Real seconds between dry steps. */
    public static double drySecondsPerStep(double lifetimeSeconds) {
        // This spreads 60% of the lifetime, clamped to 1..90 seconds, over DRY_STEPS. A 100 s
        // lifetime gives 60 / 6 = 10 s a step, and 300 s hits the cap at 15 s a step.
        return Math.max(1.0, Math.min(MAX_DRY_SECONDS, lifetimeSeconds * 0.6)) / DRY_STEPS;
    }

    /** One dry step as ARGB. Darker and a touch more opaque. */
    public static int dry(int argb) {
        // Zero, which wash and rainWash return once a blob is gone, stays zero instead of gaining
        // alpha.
        if (argb == 0) return 0;
        // Alpha rises by 4 a step up to 248, and each channel is scaled down, so red 200 becomes
        // 172 after one step.
        int a = Math.min(248, (argb >>> 24) + 4);
        int r = (int) (((argb >> 16) & 0xFF) * 0.86f);
        int g = (int) (((argb >> 8) & 0xFF) * 0.90f);
        int b = (int) ((argb & 0xFF) * 0.84f);
        return a << 24 | r << 16 | g << 8 | b;
    }

    /** How many drips this pool may carry at once. A bigger pool gives off more. */
    public static int dripLimit(int budget) {
        // Each full 250 of budget adds one drip to the base 3, up to 6. A budget of 500 gives 5,
        // and 750 or more gives 6.
        return Math.min(6, MAX_DRIPS_PER_POOL + budget / 250);
    }

    /**
     * Where a flank cell outside the plane lies, and how far out.
     *
     * @return {side, along, break} with side 0..3 and break the blobs past the
     *         edge along its perpendicular, or null when it is not out at all
     */
    public static int[] fold(int u, int v) {
        boolean uOut = u < 0 || u > 15;
        boolean vOut = v < 0 || v > 15;
        if (uOut == vOut) return null; // the plane, or a corner with no wall
        // The break is how far out along the perpendicular. u = 17, v = 4 gives {1, 4, 2}; u = 9,
        // v = -1 gives {2, 9, 1}. along needs no clamp because the other axis is known to be in
        // range.
        return uOut ? new int[] {u < 0 ? 0 : 1, v, u < 0 ? -u : u - 15}
                : new int[] {v < 0 ? 2 : 3, u, v < 0 ? -v : v - 15};
    }

    /** One rain wash step at a blob, ARGB: thinner and paler, gone once faint. */
    public static int rainWash(int argb) {
        // Alpha is cut first, and a blob below WASHED_OUT is cleared. Alpha 255 runs 214, 179, 150
        // and so on, and is gone on the eleventh step.
        int a = (int) ((argb >>> 24) * 0.84f);
        if (a < WASHED_OUT) return 0;
        // Each channel is scaled up and offset, capped at 255, so the stain pales. Red 120 becomes
        // 133.
        int r = Math.min(255, (int) (((argb >> 16) & 0xFF) * 1.06f + 6));
        int g = Math.min(255, (int) (((argb >> 8) & 0xFF) * 1.04f + 8));
        int b = Math.min(255, (int) ((argb & 0xFF) * 1.04f + 10));
        return a << 24 | r << 16 | g << 8 | b;
    }

    public static final double RAIN_WASH_PER_SECOND = 0.06;
    /** In water the blood dissolves quickly. */
    public static final double WATER_WASH_PER_SECOND = 2.5;
    static final int WASHED_OUT = 40;

    /** One water wash step at a blob, ARGB. */
    public static int wash(int argb) {
        // Only alpha changes, keeping the colour bits. Alpha 255 runs 198, 154, 120, 93, 72, 56,
        // 43, and is cleared on the eighth step.
        int a = (int) ((argb >>> 24) * 0.78f);
        return a < WASHED_OUT ? 0 : a << 24 | (argb & 0xFFFFFF);
    }

    /** Bleeding time for a hit. A light touch bleeds for seconds, a hard one for half a minute. */
    public static double bleedSeconds(float damage) {
        // Negative damage counts as 0 and gives 6 s. Damage 4 gives 12 s, and from damage 16 on it
        // stays at 30 s.
        return Math.min(30.0, 6.0 + Math.max(0f, damage) * 1.5);
    }

    /**
     * Per tick chance that an oozing wound drips one drop. Moving bleeds more
     * than standing still.
     *
     * @param wounds open wounds on the body
     * @param hurt   the wound's strength left, clamped to 0..1
     */
    public static double dripChance(boolean moving, int wounds, float hurt) {
        float h = Math.max(0f, Math.min(1f, hurt));
        // Wounds beyond 3 add nothing, and zero wounds gives 0. Moving with 2 wounds at full
        // strength gives 0.14 * 2 * 1.0 = 0.28. Standing still at strength 0 still keeps 35%: 0.05
        // * 2 * 0.35 = 0.035.
        return (moving ? 0.14 : 0.05) * Math.min(wounds, 3) * (0.35 + 0.65 * h);
    }

    public static final int MAX_HOPS = 6;

    /** What a drip from a hop brings. */
    public static int hopPool(int hops) {
        // Each hop takes 10 off 44, down to a floor of 8. Hop 0 gives 44, hop 3 gives 14, and hop
        // 4 or more gives 8.
        return Math.max(8, 44 - hops * 10);
    }

    /** Chance a pool spreads toward a side: most toward the bias side, seldom its opposite. */
    public static float spreadChance(int side, int bias) {
        // A negative bias means no preferred side. The opposite is bias ^ 1 because sides pair 0
        // with 1 and 2 with 3. With bias 2, side 3 gets 0.12 and sides 0 and 1 get 0.40.
        if (bias < 0) return 0.80f;
        if (side == bias) return 0.97f;
        return side == (bias ^ 1) ? 0.12f : 0.40f;
    }
}
