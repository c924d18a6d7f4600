/*
 * Helpers for flows over a 16x16 cell grid stored row-major as v * 16 + u, with nothing stored
 * between calls. du and dv give each side's step (side 0 -u, 1 +u, 2 -v, 3 +v). exposedEdges
 * reports which sides of an ON cell drop away. sidePlane, along and topRow turn a side into block
 * coordinates and rows. runLength, maxRuns and acceptRun size and space the runs, then unfold,
 * riser, bead and runWait walk each run row by row. Callers own every grid and array passed in.
 */
package dev.tomer.visceral.client.gore;

/**
 * The flows at a wound's rim: the runs and drips that hang from the exposed edges of a 16x16
 * grid of cells.
 */
public final class EdgeFlow {
    /**
     * Cell kinds in the grid, indexed {@code v * 16 + u}. An {@link #ON} cell beside a
     * {@link #LOWER} one has an exposed edge.
     */
    public static final byte ON = 0;
    public static final byte LOWER = 1;
    /**
     * exposedEdges never treats a HIGHER neighbour as exposed; only LOWER counts.
     */
    public static final byte HIGHER = 2;
    /**
     * Row bounds that runLength clamps to.
     */
    public static final int MAX_RUN = 40;
    public static final int MIN_RUN = 2;
    /**
     * Upper bound of maxRuns.
     */
    public static final int MAX_RUNS = 10;
    /**
     * In acceptRun, positions on one edge must differ by at least this, so 2 leaves a one-cell
     * gap.
     */
    public static final int RUN_SPACING = 2;
    public static final float RUN_CHANCE = 0.30f;
    public static final float LIP_SHADE = 0.62f;
    public static final float BODY_SHADE = 0.72f;
    public static final float BEAD_SHADE = 0.55f;
    /**
     * The segments of an unfolded run: up the riser, or below it.
     */
    public static final int RISER = 0;
    public static final int BELOW = 1;

    private EdgeFlow() {
    }

    /**
     * Texel step along u for a side: side 0 steps -1, side 1 steps +1, the others not at all.
     */
    public static int du(int side) {
        return side == 0 ? -1 : side == 1 ? 1 : 0;
    }

    /**
     * Texel step along v for a side: side 2 steps -1, side 3 steps +1, the others not at all.
     */
    public static int dv(int side) {
        return side == 2 ? -1 : side == 3 ? 1 : 0;
    }

    /**
     * The exposed edges of one {@link #ON} cell, as a bit per side: a neighbour inside the grid is
     * exposed when it is {@link #LOWER}, one off the grid when {@code ledge} says so. Cells off
     * the grid or not on give 0.
     */
    public static int exposedEdges(byte[] kind, int u, int v, boolean[] ledge) {
        // Off-grid or non-ON cells return before the array is read, so the index stays within
        // 0..255.
        if (u < 0 || u > 15 || v < 0 || v > 15 || kind[v * 16 + u] != ON) {
            return 0;
        }
        int mask = 0;
        for (int s = 0; s < 4; s++) {
            int nu = u + du(s), nv = v + dv(s);
            // Off-grid neighbours defer to ledge[s], so ledge must hold four flags. Example: cell
            // (0, 5) with ledge[0] true gets bit 1 for side 0.
            boolean exposed = nu < 0 || nu > 15 || nv < 0 || nv > 15
                    ? ledge[s]
                    : kind[nv * 16 + nu] == LOWER;
            if (exposed) {
                mask |= 1 << s;
            }
        }
        return mask;
    }

    /**
     * The coordinate, in block units, of the edge of cell (u, v) on the given side.
     */
    public static double sidePlane(int side, int u, int v) {
        // Sides 0 and 2 give the cell's low edge, and 1 and 3 its high edge. Example: side 1 with
        // u 3 gives 4 / 16 = 0.25. Any side above 3 takes the default.
        return switch (side) {
            case 0 -> u / 16.0;
            case 1 -> (u + 1) / 16.0;
            case 2 -> v / 16.0;
            default -> (v + 1) / 16.0;
        };
    }

    /**
     * The position along the edge a cell is at: v for sides 0 and 1, u for the others.
     */
    public static int along(int side, int u, int v) {
        return side <= 1 ? v : u;
    }

    /**
     * The texel row just under {@code plane}, clamped to 0..15.
     */
    public static int topRow(double plane) {
        // Example: plane 0.5 gives round(8) - 1 = 7.
        return Math.max(0, Math.min(15, (int) Math.round(plane * 16.0) - 1));
    }

    /**
     * How many rows in a row are set in {@code onRows}, counting down from {@code top}.
     */
    public static int riser(boolean[] onRows, int top) {
        int n = 0;
        // Stops at the first unset row or after row 0, so onRows must reach index top. A negative
        // top gives 0. Example: top 5 with rows 5, 4 and 3 set and row 2 unset gives 3.
        for (int v = top; v >= 0 && onRows[v]; v--) {
            n++;
        }
        return n;
    }

    /**
     * Splits how far a run has come into a segment ({@link #RISER} or {@link #BELOW}) and the
     * row within it: the riser's rows first, then the rows below it.
     */
    public static int[] unfold(int past, int riser) {
        // past counts from 1, and values below 1 are treated as 1. Example with riser 3: past 2
        // gives {0, 1}, and past 5 gives {1, 1}.
        int p = Math.max(1, past);
        if (p <= riser) {
            return new int[]{0, p - 1};
        }
        return new int[]{1, p - 1 - Math.max(0, riser)};
    }

    /**
     * The nearest {@link #ON} cell, stepping back from (u, v) against each side up to {@code max}
     * cells. Returns the side and the distance, or null when there is none.
     */
    public static int[] nearestOn(byte[] kind, int u, int v, int max) {
        for (int d = 1; d <= max; d++) {
            for (int s = 0; s < 4; s++) {
                // Steps against each side's direction, so a hit reports the cell that reaches (u,
                // v) after d steps toward side s. Nearer distances win, and ties go to the lower
                // side.
                int ou = u - du(s) * d;
                int ov = v - dv(s) * d;
                if (ou >= 0 && ou < 16 && ov >= 0 && ov < 16 && kind[ov * 16 + ou] == ON) {
                    return new int[]{s, d};
                }
            }
        }
        return null;
    }

    /**
     * How many rows a run reaches: it grows with the square root of {@code amount} and with
     * wetness, is jittered by {@code r01}, and stays within {@link #MIN_RUN}..{@link #MAX_RUN}.
     */
    public static int runLength(int amount, double wetness, double r01) {
        double wet = Math.max(0.0, Math.min(1.0, wetness));
        // Negative amounts and out-of-range wetness or rolls are clamped first. Example: amount
        // 100, full wetness and r01 0.5 give (3 + 16) * 1 * 1.0 = 19 rows.
        double len = (3.0 + 1.6 * Math.sqrt(Math.max(0, amount))) * (0.4 + 0.6 * wet)
                * (0.7 + 0.6 * Math.max(0.0, Math.min(1.0, r01)));
        return Math.max(MIN_RUN, Math.min(MAX_RUN, (int) Math.round(len)));
    }

    /**
     * How many runs a budget allows, from 1 to {@link #MAX_RUNS}.
     */
    public static int maxRuns(int budget) {
        // Example: budget 120 gives 2 + 3 = 5, and 320 or more caps at 10. A negative budget still
        // yields 1.
        return Math.max(1, Math.min(MAX_RUNS, 2 + budget / 40));
    }

    /**
     * The rows of lip over a pour: two for a large amount on a low roll, otherwise one.
     */
    public static int lipRows(int amount, double r01) {
        return amount >= 60 && r01 < 0.45 ? 2 : 1;
    }

    /**
     * Whether a run may start at {@code at} on {@code edge}: there is room under {@code limit}
     * and no taken run on the same edge lies closer than {@link #RUN_SPACING}. Taken entries pack
     * {@code edge * 16 + position}.
     */
    public static boolean acceptRun(long[] taken, int count, long edge, int at, int limit) {
        // Fails once either limit or the array length is reached, so taken never overflows.
        // floorDiv and floorMod unpack the entries. Example: entry 3 * 16 + 7 = 55 on edge 3
        // blocks positions 6, 7 and 8.
        if (count >= limit || count >= taken.length) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (Math.floorDiv(taken[i], 16L) == edge
                    && Math.abs(Math.floorMod(taken[i], 16L) - at) < RUN_SPACING) {
                return false;
            }
        }
        return true;
    }

    /**
     * How many rows at a run's tail form its bead: two for a long run, one otherwise.
     */
    public static int beadRows(int length) {
        return length >= 8 ? 2 : 1;
    }

    public static boolean bead(int step, int length) {
        // Example: length 10 has two bead rows, so steps 8 and 9 are bead. Runs shorter than 2
        // never bead.
        return length >= 2 && step >= length - beadRows(length);
    }

    /**
     * The shade a run rolls, darker in its bead.
     */
    public static float runShade(int step, int length) {
        return bead(step, length) ? BEAD_SHADE : BODY_SHADE;
    }

    /**
     * How long to hold a falling row, in steps: longer further down the run, plus up to two steps
     * of jitter from {@code r01}.
     */
    public static int runWait(int step, int length, double r01) {
        // Example: step 5 of 10 with r01 0.5 gives slow 3 * 5 / 10 = 1 and jitter 1, so a wait of
        // 3. Capping r01 at 0.999 keeps the jitter at 2 or less.
        int slow = length <= 0 ? 0 : 3 * Math.max(0, step) / Math.max(1, length);
        return 1 + slow + (int) (Math.max(0.0, Math.min(0.999, r01)) * 3.0);
    }

    /**
     * The extents of a face quad, pushed out by {@code lift} past each open edge flagged in
     * {@code edges} (bits 1, 2, 4 and 8).
     */
    public static float[] quadSpan(byte edges, float lift) {
        // The result is {min, max} on the first axis, then on the second. Bits 1 and 4 push a
        // minimum below 0, and bits 2 and 8 push a maximum above 1. The lift's sign is ignored.
        float r = Math.max(0f, Math.abs(lift));
        return new float[]{
                (edges & 1) != 0 ? -r : 0f, (edges & 2) != 0 ? 1f + r : 1f,
                (edges & 4) != 0 ? -r : 0f, (edges & 8) != 0 ? 1f + r : 1f};
    }
}
