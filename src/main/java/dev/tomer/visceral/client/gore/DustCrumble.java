/*
 * Breaks a set of carvers into dust in a fixed order. The constructor walks every carvable voxel
 * once, records its part, grid, packed cell and ash colour, and sorts them into one order. The
 * order comes from distance to a far seed voxel or from height, skewed by depth and jittered by
 * seeded noise. advance then walks two cursors along that order: ash first, then removal, with
 * removed voxels passed to a Sink. Per-part counts and changed flags let callers track progress
 * and rebuild only the parts that changed.
 */
package dev.tomer.visceral.client.gore;

import dev.tomer.visceral.config.VisceralConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.joml.Vector3f;

/**
 * Shared crumble of a set of carvers into dust. Every carvable voxel is put into
 * one precomputed total order; advancing to a count ashes and removes everything
 * below it, deterministically for a given seed.
 */
public final class DustCrumble {

    static final float JITTER = 0.05F;
    static final float DEPTH_WEIGHT = 1.25F;
    static final float EXTREMITY_SHARE = 0.12F;

    /** Consumer of removed voxels: {@code ash} is the voxel's packed RGB. */
    public interface Sink {
        void voxel(int part, VoxelCarver.Grid grid, int i, int j, int k, int ash);
    }

    /** Where a voxel is in the world. */
    public interface Placer {
        /** Write the voxel centre's current world position into {@code out}. */
        void at(int part, VoxelCarver.Grid grid, int i, int j, int k, Vector3f out);
    }

    /** Supplies the ash colour of a voxel. */
    public interface Painter {
        /** Packed RGB ash colour for the voxel. */
        int ash(int part, VoxelCarver.Grid grid, int i, int j, int k);
    }

    private final List<VoxelCarver> carvers;
    /** Number of voxels in the carve order. */
    private final int n;
    private final int[] partOf, cellOf;
    private final VoxelCarver.Grid[] gridOf;
    private final int[] ashOf;
    /**
     * Cursors into the order: ashed and gone only grow, and gone never passes ashed once advance
     * returns. taken counts only voxels that were actually removed.
     */
    private int ashed, gone, taken;
    /** Per-part counts: total, fallen, ash-applied. */
    private final int[] partTotal, partGone, partAshed;
    /** True when a part carved or ashed since {@link #takeChanged}. */
    private final boolean[] changed;

    /** Scratch position for the placer. */
    private final Vector3f scratch = new Vector3f();

    /** Orders every carvable voxel of the carvers, starting where {@code order} says. */
    public DustCrumble(List<VoxelCarver> carvers, Placer placer, Painter painter,
                       VisceralConfig.DustStart order, int seed) {
        // The list is copied, so later changes to the caller's list do not affect part numbering.
        this.carvers = List.copyOf(carvers);
        int parts = carvers.size();
        partTotal = new int[parts]; partGone = new int[parts];
        partAshed = new int[parts]; changed = new boolean[parts];

        // Count every carvable voxel.
        int count = 0;
        for (int p = 0; p < parts; p++)
            for (VoxelCarver.Grid g : carvers.get(p).grids)
                for (int i = 0; i < g.nx; i++) for (int j = 0; j < g.ny; j++) for (int k = 0; k < g.nz; k++)
                    if (g.carvable(i, j, k)) count++;
        n = count;

        int[] part = new int[n];
        VoxelCarver.Grid[] grid = new VoxelCarver.Grid[n];
        int[] cell = new int[n];
        float[] px = new float[n], py = new float[n], pz = new float[n], depth = new float[n];
        int v = 0;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        double cx = 0, cy = 0, cz = 0;
        for (int p = 0; p < parts; p++)
            for (VoxelCarver.Grid g : carvers.get(p).grids) {
                // Depth is measured in cells, so it is scaled by the texel size to make depths
                // from different grids comparable.
                float size = texel(g); // distances in units, comparable across grids
                for (int i = 0; i < g.nx; i++) for (int j = 0; j < g.ny; j++) for (int k = 0; k < g.nz; k++)
                    if (g.carvable(i, j, k)) {
                        placer.at(p, g, i, j, k, scratch);
                        part[v] = p; grid[v] = g; cell[v] = pack(i, j, k);
                        px[v] = scratch.x; py[v] = scratch.y; pz[v] = scratch.z;
                        depth[v] = g.depth(i, j, k) * size;
                        minX = Math.min(minX, scratch.x); minY = Math.min(minY, scratch.y); minZ = Math.min(minZ, scratch.z);
                        maxX = Math.max(maxX, scratch.x); maxY = Math.max(maxY, scratch.y); maxZ = Math.max(maxZ, scratch.z);
                        cx += scratch.x; cy += scratch.y; cz += scratch.z;
                        partTotal[p]++; v++;
                    }
            }
        // The diagonal of the bounding box of all voxel centres scales the noise; with no voxels
        // it defaults to 1.
        float extent = n == 0 ? 1.0F : (float) Math.sqrt(
                (maxX - minX) * (maxX - minX) + (maxY - minY) * (maxY - minY) + (maxZ - minZ) * (maxZ - minZ));

        // Rank every voxel: by distance from a random far-out seed voxel
        // (RANDOM_LIMB) or by height, plus a depth skew and per-voxel noise.
        float[] key = new float[n];
        Random rnd = new Random(seed);
        if (order == VisceralConfig.DustStart.RANDOM_LIMB && n > 0) {
            // Seed at a random voxel among the farthest 12% from the centroid.
            float mx = (float) (cx / n), my = (float) (cy / n), mz = (float) (cz / n);
            float[] out = new float[n];
            for (int a = 0; a < n; a++) out[a] = dist2(px[a] - mx, py[a] - my, pz[a] - mz);
            float[] sorted = out.clone();
            java.util.Arrays.sort(sorted);
            // The cut is the distance at the 88th percentile. For example, with n = 100, cut =
            // sorted[88], so at least the 12 farthest voxels qualify, plus any ties.
            float cut = sorted[Math.min(n - 1, (int) (n * 0.88F))];
            int far = 0;
            for (float o : out) far += o >= cut ? 1 : 0;
            int pick = rnd.nextInt(Math.max(1, far));
            int seedVoxel = 0;
            // Walks the qualifying voxels and takes the pick-th one. If none qualified, seedVoxel
            // stays 0.
            for (int a = 0; a < n; a++) if (out[a] >= cut && pick-- == 0) { seedVoxel = a; break; }
            // Every voxel's key is its straight-line distance from the seed, so the crumble
            // spreads outward from there.
            for (int a = 0; a < n; a++)
                key[a] = (float) Math.sqrt(dist2(px[a] - px[seedVoxel], py[a] - py[seedVoxel], pz[a] - pz[seedVoxel]));
        } else for (int a = 0; a < n; a++) key[a] = order == VisceralConfig.DustStart.HEAD_DOWN ? -py[a] : py[a];
        // Deeper voxels get larger keys and fall later. The noise adds up to 5% of the extent
        // either way; for example, extent 2.0 gives plus or minus 0.1.
        for (int a = 0; a < n; a++) key[a] += 1.25F * depth[a] + 0.05F * extent * noise(part[a], cell[a], seed);
        // Shift keys to be non-negative so their float bits sort in the same
        // order as the floats themselves.
        float lowest = Float.MAX_VALUE;
        for (float k : key) lowest = Math.min(lowest, k);
        // Rank packed as (float bits << 32) | index: a plain long sort orders by
        // key without a comparator or boxing.
        long[] rank = new long[n];
        // The sign bit is clear for non-negative floats, so the bits sort like the values. The
        // index in the low 32 bits breaks ties by voxel order, and (int) rank[r] recovers it.
        for (int a = 0; a < n; a++) rank[a] = (long) Float.floatToIntBits(key[a] - lowest) << 32 | a;
        java.util.Arrays.sort(rank);

        this.partOf = new int[n];
        this.gridOf = new VoxelCarver.Grid[n];
        this.cellOf = new int[n];
        this.ashOf = new int[n];
        for (int r = 0; r < n; r++) {
            int a = (int) rank[r];
            partOf[r] = part[a]; gridOf[r] = grid[a]; cellOf[r] = cell[a];
            // The colour is fetched once here, so later painter changes do not affect the order
            // already built.
            ashOf[r] = painter.ash(part[a], grid[a], ci(cell[a]), cj(cell[a]), ck(cell[a])) & 0xFFFFFF;
        }
    }

    /** Mean texel size of a grid (cube root of the cell volume). */
    public static float texel(VoxelCarver.Grid g) {
        // For example, cells of 0.1 x 0.2 x 0.4 give the cube root of 0.008, which is 0.2. The
        // floor keeps degenerate cells above zero.
        return (float) Math.cbrt(Math.max(1.0e-12D, (double) g.cell.x * g.cell.y * g.cell.z));
    }

    private static float dist2(float x, float y, float z) { return x * x + y * y + z * z; }

    /**
     * Advance the carve to the given counts (clamped, idempotent): apply the ash
     * up to {@code ashTo} and take everything up to {@code goneTo}. Voxels the
     * carver no longer holds are stepped over without reaching the sink.
     */
    public void advance(int ashTo, int goneTo, Sink sink) {
        // Values below the current cursors do nothing, so repeated or shrinking calls never undo
        // or repeat work.
        goneTo = Math.min(n, goneTo);
        // Raising ashTo to at least goneTo means every voxel is ashed before it is removed.
        ashTo = Math.min(n, Math.max(ashTo, goneTo)); // ash runs ahead of carve, always
        while (ashed < ashTo) {
            VoxelCarver.Grid g = gridOf[ashed];
            int c = cellOf[ashed], p = partOf[ashed];
            // The per-part ash count rises even when the carver rejects the ash, but changed is
            // set only when it accepts.
            partAshed[p]++;
            if (carvers.get(p).ash(g, ci(c), cj(c), ck(c), ashOf[ashed])) changed[p] = true;
            ashed++;
        }
        while (gone < goneTo) {
            VoxelCarver.Grid g = gridOf[gone];
            int c = cellOf[gone], p = partOf[gone];
            // partGone counts every voxel passed, so share reaches 1.0 even when some were already
            // gone.
            partGone[p]++;
            if (VoxelCarver.take(g, ci(c), cj(c), ck(c))) {
                changed[p] = true;
                taken++;
                sink.voxel(p, g, ci(c), cj(c), ck(c), ashOf[gone]);
            }
            gone++;
        }
    }

    /** Takes all ordered voxels, then everything the carvers still hold. */
    public void finish(Sink sink) {
        advance(n, n, sink);
        // Voxels still held after the full order, such as ones that were not carvable, are swept
        // here.
        for (int p = 0; p < carvers.size(); p++)
            for (VoxelCarver.Removed r : carvers.get(p).remaining())
                if (VoxelCarver.take(r.grid(), r.i(), r.j(), r.k())) {
                    changed[p] = true;
                    int ash = r.grid().ashAt(r.i(), r.j(), r.k());
                    taken++;
                    // A negative ashAt result is given a fixed grey fallback colour.
                    sink.voxel(p, r.grid(), r.i(), r.j(), r.k(), ash >= 0 ? ash : 0x7A736C);
                }
    }

    public int size() { return n; }
    public int parts() { return carvers.size(); }
    public int taken() { return taken; }

    /**
     * Same count as taken().
     */
    public int cubes() { return taken; }
    public double share(int p, boolean ash) {
        // A part with no ordered voxels reports 1.0, as if it had finished.
        return partTotal[p] == 0 ? 1.0D : (double) (ash ? partAshed[p] : partGone[p]) / partTotal[p];
    }
    public int partTotal(int p) { return partTotal[p]; }
    public int partGone(int p) { return partGone[p]; }
    /**
     * Reads the flag and clears it, so each change is reported once.
     */
    public boolean takeChanged(int p) { boolean c = changed[p]; changed[p] = false; return c; }

    // ---- helpers --------------------------------------------------------------

    /** Stable [-1, 1] noise per voxel. */
    static float noise(int part, int cell, int seed) {
        int h = cell * 0x27D4EB2D ^ part * 0x165667B1 ^ seed * 0x61C88647;
        h ^= h >>> 15; h *= 0x2C1B3C6D; h ^= h >>> 12;
        // Sixteen hash bits map to [-1, 1]: 0 gives -1 and 65535 gives 1.
        return ((h >>> 8) & 0xFFFF) / 32767.5F - 1.0F;
    }

    /**
     * Ten bits each for j and k, so they must stay below 1024; i is read back with an unsigned
     * shift, so it must stay below 4096.
     */
    static int pack(int i, int j, int k) { return i << 20 | j << 10 | k; }
    static int ci(int c) { return c >>> 20; }
    static int cj(int c) { return (c >>> 10) & 0x3FF; }
    static int ck(int c) { return c & 0x3FF; }
}
