/*
 * Picks which voxels of a body region's grid to remove around a hit point and measures how deep
 * holes run. faceAxis finds the axis whose face the point lies nearest. pick ranks free voxels by
 * distance, stretched along that axis, plus per-voxel noise for a ragged edge. layers numbers hole
 * cells by distance from present cells. Grids come from SandBody.DIMS, with index (i * d1 + j) *
 * d2 + k.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.combat.BodyRegion;

import java.util.Arrays;
import java.util.BitSet;

public final class SandPatch {

    public static final double DEPTH_WEIGHT = 2.0;

    /**
     * Scale of the noise added to each distance key, in cell units.
     */
    static final double RAGGED = 0.35;

    private SandPatch() {}

    /**
     * Measures, in cells, the distance from at to the nearer face on each axis and keeps the
     * smallest. The 1e-9 margin makes ties keep the earlier axis. With dims 4×8×4 and at (0.5,
     * 0.1, 0.5) the distances are 2, 0.8 and 2, so axis 1.
     */
    public static int faceAxis(BodyRegion r, float[] at) {
        int[] d = SandBody.DIMS[r.ordinal()];
        int best = 0;
        double near = Double.MAX_VALUE;
        for (int a = 0; a < 3; a++) {
            double v = Math.max(0, Math.min(1, at[a]));
            double dist = Math.min(v, 1 - v) * d[a];
            if (dist < near - 1.0e-9) {
                near = dist;
                best = a;
            }
        }
        return best;
    }

    /**
     * Returns up to n free voxels nearest the hit, with distance along the face axis multiplied by
     * depthWeight, so a weight above 1 spreads the patch wide and shallow. The same seed gives the
     * same order, and taken may be null.
     */
    public static int[] pick(BodyRegion r, float[] at, int n, BitSet taken, double depthWeight, int seed) {
        int p = r.ordinal();
        int[] d = SandBody.DIMS[p];
        int count = SandBody.voxels(p);
        if (n <= 0) return new int[0];

        int axis = faceAxis(r, at);
        double[] w = {1, 1, 1};
        w[axis] = depthWeight;

        double ax = clamp(at[0]) * d[0];
        double ay = clamp(at[1]) * d[1];
        double az = clamp(at[2]) * d[2];

        long[] order = new long[count];
        int m = 0;
        for (int idx = 0; idx < count; idx++) {
            if (taken != null && taken.get(idx)) continue;
            double dx = (SandBody.ci(p, idx) + 0.5 - ax) * w[0];
            double dy = (SandBody.cj(p, idx) + 0.5 - ay) * w[1];
            double dz = (SandBody.ck(p, idx) + 0.5 - az) * w[2];
            double key = Math.sqrt(dx * dx + dy * dy + dz * dz)
                    + RAGGED * SandBody.noise(p, idx, seed);
            // The float bits of the key go in the high 32 bits and idx in the low. For
            // non-negative floats the bit pattern orders like the value, so sorting the longs
            // sorts by key, then by index.
            order[m++] = (long) Float.floatToIntBits((float) key) << 32 | idx;
        }
        Arrays.sort(order, 0, m);

        // With fewer than n free voxels, all of them are returned.
        int take = Math.min(n, m);
        int[] out = new int[take];
        for (int a = 0; a < take; a++) out[a] = (int) order[a];
        return out;
    }

    private static double clamp(float v) {
        return Math.max(0, Math.min(1, v));
    }

    /**
     * True when any of the six face neighbours inside the grid is set in cells; neighbours outside
     * the grid are ignored.
     */
    static boolean touches(BodyRegion r, int idx, BitSet cells) {
        int p = r.ordinal();
        int[] d = SandBody.DIMS[p];
        int i = SandBody.ci(p, idx), j = SandBody.cj(p, idx), k = SandBody.ck(p, idx);
        for (int[] s : STEPS) {
            int ni = i + s[0], nj = j + s[1], nk = k + s[2];
            if (ni < 0 || nj < 0 || nk < 0 || ni >= d[0] || nj >= d[1] || nk >= d[2]) continue;
            if (cells.get((ni * d[1] + nj) * d[2] + nk)) return true;
        }
        return false;
    }

    static final int[][] STEPS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    /**
     * Breadth-first numbering: hole cells touching a present cell get 1, their hole neighbours 2,
     * and so on, so three holes in a row off a present cell read 1, 2, 3. Non-holes and holes cut
     * off from present keep Integer.MAX_VALUE.
     */
    static int[] layers(BodyRegion r, BitSet holes, BitSet present) {
        int p = r.ordinal();
        int[] d = SandBody.DIMS[p];
        int count = SandBody.voxels(p);
        int[] layer = new int[count];
        Arrays.fill(layer, Integer.MAX_VALUE);
        int[] queue = new int[count];
        int head = 0, tail = 0;
        // Bits at or past count lie outside the grid and are skipped.
        for (int idx = holes.nextSetBit(0); idx >= 0 && idx < count; idx = holes.nextSetBit(idx + 1)) {
            if (touches(r, idx, present)) {
                layer[idx] = 1;
                queue[tail++] = idx;
            }
        }
        while (head < tail) {
            int idx = queue[head++];
            int i = SandBody.ci(p, idx), j = SandBody.cj(p, idx), k = SandBody.ck(p, idx);
            for (int[] s : STEPS) {
                int ni = i + s[0], nj = j + s[1], nk = k + s[2];
                if (ni < 0 || nj < 0 || nk < 0 || ni >= d[0] || nj >= d[1] || nk >= d[2]) continue;
                int nb = (ni * d[1] + nj) * d[2] + nk;
                // A cell already numbered keeps its first, smallest layer.
                if (!holes.get(nb) || layer[nb] != Integer.MAX_VALUE) continue;
                layer[nb] = layer[idx] + 1;
                queue[tail++] = nb;
            }
        }
        return layer;
    }
}
