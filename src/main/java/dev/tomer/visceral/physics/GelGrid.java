/*
 * Coarsens a voxel mask into a grid of cells. Every cell holding a filled voxel is marked active,
 * and only lattice corners that touch an active cell get node numbers, giving a compact node list.
 * of scans the mask once for bounds and once to mark cells; the constructor then numbers the
 * nodes. locate later maps a point to its cell's eight corner nodes with trilinear weights. Cells
 * and points are flattened with k varying fastest.
 */
package dev.tomer.visceral.physics;

import java.util.Arrays;

/**
 * A coarse cell lattice over a body's voxels: the active cells and the nodes at their corners.
 */
public final class GelGrid {

    /**
     * Origin is the lowest filled voxel index on each axis. Cell sizes are in voxels and may be
     * fractional.
     */
    public final double ox, oy, oz, csx, csy, csz;
    public final int lx, ly, lz;
    public final boolean[] active;
    /** (lx+1)(ly+1)(lz+1) lattice points → node index, or -1: only corners of active cells are nodes. */
    final int[] point;
    public final int nodes;
    /** Lattice point coordinates of each node. */
    final int[] pi, pj, pk;
    /** Number of filled voxels the grid was built from. */
    public final int voxels;

    private GelGrid(double ox, double oy, double oz, double csx, double csy, double csz,
                    int lx, int ly, int lz, boolean[] active, int voxels) {
        this.ox = ox; this.oy = oy; this.oz = oz;
        this.csx = csx; this.csy = csy; this.csz = csz;
        this.lx = lx; this.ly = ly; this.lz = lz;
        this.active = active;
        this.voxels = voxels;
        // One slot per lattice point; there is one more point than cells on each axis.
        this.point = new int[(lx + 1) * (ly + 1) * (lz + 1)];
        Arrays.fill(point, -1);
        int n = 0;
        for (int i = 0; i < lx; i++) for (int j = 0; j < ly; j++) for (int k = 0; k < lz; k++) {
            if (!active[cell(i, j, k)]) continue;
            // Corner bits: bit 0 adds one on i, bit 1 on j, bit 2 on k. For example c = 5 is
            // corner (1,0,1).
            for (int c = 0; c < 8; c++) {
                int p = pointAt(i + (c & 1), j + (c >> 1 & 1), k + (c >> 2 & 1));
                // Nodes are numbered in the order they are first reached. A corner shared by
                // several active cells is numbered once.
                if (point[p] < 0) point[p] = n++;
            }
        }
        nodes = n;
        this.pi = new int[n];
        this.pj = new int[n];
        this.pk = new int[n];
        // Inverts the point table so each node knows its lattice coordinates.
        for (int i = 0; i <= lx; i++) for (int j = 0; j <= ly; j++) for (int k = 0; k <= lz; k++) {
            int p = point[pointAt(i, j, k)];
            if (p >= 0) { pi[p] = i; pj[p] = j; pk[p] = k; }
        }
    }

    /**
     * Build from a voxel mask: the bounding box of the filled voxels, split per axis into cells of
     * about {@code target} voxels (at least one). Returns null if the mask is empty.
     */
    public static GelGrid of(Mask shape, int sx, int sy, int sz, double target) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = -1, maxY = -1, maxZ = -1;
        int filled = 0;
        for (int io = 0; io < sx; io++) for (int j = 0; j < sy; j++) for (int k = 0; k < sz; k++) {
            if (!shape.in(io, j, k)) continue;
            filled++;
            if (io < minX) minX = io; if (j < minY) minY = j; if (k < minZ) minZ = k;
            if (io > maxX) maxX = io; if (j > maxY) maxY = j; if (k > maxZ) maxZ = k;
        }
        // An empty mask yields no grid, so every built grid has at least one active cell.
        if (filled == 0) return null;

        // A target below one voxel is treated as one.
        double cell = Math.max(1, target);
        int nsx = maxX - minX + 1, nsy = maxY - minY + 1, nsz = maxZ - minZ + 1;
        // Example: a 10-voxel extent with target 3 gives round(3.33) = 3 cells of 3.33 voxels
        // each.
        int lx = cells(nsx, cell), ly = cells(nsy, cell), lz = cells(nsz, cell);
        double csx = (double) nsx / lx, csy = (double) nsy / ly, csz = (double) nsz / lz;
        boolean[] active = new boolean[lx * ly * lz];
        // The j loop runs downward, but marking only sets true, so the scan order does not change
        // the result.
        for (int io = minX; io <= maxX; io++) for (int j = maxY; j >= minY; j--) for (int k = minZ; k <= maxZ; k++) {
            if (!shape.in(io, j, k)) continue;
            // Uses the voxel's centre. The min guards the top cell against rounding, for example
            // (9.5)/3.33 = 2.85 gives cell 2.
            int i = Math.min(lx - 1, (int) ((io + 0.5 - minX) / csx));
            int jj = Math.min(ly - 1, (int) ((j + 0.5 - minY) / csy));
            int kk = Math.min(lz - 1, (int) ((k + 0.5 - minZ) / csz));
            // Same flattening as cell(); inlined because this method is static.
            active[((i * ly) + jj) * lz + kk] = true;
        }
        return new GelGrid(minX, minY, minZ, csx, csy, csz, lx, ly, lz, active, filled);
    }

    private static int cells(int voxels, double cell) {
        // Rounds to the nearest count, never below one cell.
        return Math.max(1, (int) Math.round(voxels / cell));
    }

    public int cell(int i, int j, int k) { return (i * ly + j) * lz + k; }

    private int pointAt(int i, int j, int k) { return (i * (ly + 1) + j) * (lz + 1) + k; }

    /** Rest position of a node, in voxel coordinates. */
    public double[] nodeVoxel(int n, double[] out) {
        // A node's rest position is the origin plus its lattice index times the cell size. For
        // example index 3 at cell size 3.33 lies 10 voxels past the origin.
        out[0] = ox + pi[n] * csx;
        out[1] = oy + pj[n] * csy;
        out[2] = oz + pk[n] * csz;
        return out;
    }

    /** The node at corner {@code c} of cell (i,j,k); -1 if that corner is not a node. */
    public int corner(int i, int j, int k, int c) {
        // Every corner of an active cell is a node, so -1 only comes from inactive cells.
        return point[pointAt(i + (c & 1), j + (c >> 1 & 1), k + (c >> 2 & 1))];
    }

    /** Trilinear weights over the eight corners of the cell a point lies in. */
    public void locate(double wx, double wy, double wz, int[] nodes, float[] weights) {
        locate(wx, wy, wz, wx, wy, wz, nodes, weights);
    }

    /**
     * Trilinear weights with the cell chosen from the rest point {@code (rx,ry,rz)} and the
     * fractions taken from {@code (ax,ay,az)}, clamped to [-0.25, 1.25].
     */
    public void locate(double rx, double ry, double rz, double ax, double ay, double az,
                       int[] nodes, float[] weights) {
        // Position in cell units, so the floor gives the containing cell.
        double fx = (rx - ox) / csx, fy = (ry - oy) / csy, fz = (rz - oz) / csz;
        // Points outside the grid are clamped into the nearest edge cell.
        int i = clamp((int) Math.floor(fx), lx);
        int j = clamp((int) Math.floor(fy), ly);
        int k = clamp((int) Math.floor(fz), lz);
        // The rest point lies in an inactive cell: use the nearest active cell instead.
        if (!active[cell(i, j, k)]) {
            int best = -1;
            double bestD = Double.MAX_VALUE;
            // Nearest active cell by squared distance between cell centres, measured in cell
            // units, not voxels. With strict less-than, the first cell in scan order wins a tie.
            for (int a = 0; a < lx; a++) for (int b = 0; b < ly; b++) for (int c = 0; c < lz; c++) {
                if (!active[cell(a, b, c)]) continue;
                double d = sq(a + 0.5 - fx) + sq(b + 0.5 - fy) + sq(c + 0.5 - fz);
                if (d < bestD) { bestD = d; best = cell(a, b, c); }
            }
            // Decodes the flat index. best is valid because a built grid always has an active
            // cell.
            i = best / (ly * lz);
            j = best / lz % ly;
            k = best % lz;
        }
        // Fractions are relative to the chosen cell, allowing up to a quarter cell past either
        // side. For example, fu = 1.25 gives weights −0.25 and 1.25, which still sum to 1.
        double fu = Math.max(-0.25, Math.min(1.25, (ax - ox) / csx - i));
        double fv = Math.max(-0.25, Math.min(1.25, (ay - oy) / csy - j));
        double fw = Math.max(-0.25, Math.min(1.25, (az - oz) / csz - k));
        for (int c = 0; c < 8; c++) {
            // The chosen cell is active, so all eight corners are real nodes.
            nodes[c] = corner(i, j, k, c);
            double wx = (c & 1) == 0 ? 1 - fu : fu;
            double wy = (c >> 1 & 1) == 0 ? 1 - fv : fv;
            double wz = (c >> 2 & 1) == 0 ? 1 - fw : fw;
            weights[c] = (float) (wx * wy * wz);
        }
    }

    private static int clamp(int v, int n) {
        return Math.max(0, Math.min(n - 1, v));
    }

    private static double sq(double v) { return v * v; }

    public interface Mask { boolean in(int i, int j, int k); }
}
