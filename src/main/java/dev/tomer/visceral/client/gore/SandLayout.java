/*
 * Translates between a carver grid's cells and the fixed per-region voxel grid of SandBody, so one
 * region-space glass mask can drive carving on grids of any resolution. newGlass maps every cell
 * through canon, carves those whose voxel reads glass and records them in a caller-owned applied
 * BitSet. noLongerGlass walks that set back and releases cells whose voxel stopped reading glass.
 * reform restores other empty cells on every grid, sparing applied ones. The applied mask only
 * makes sense for the grid it was filled from, since its indices depend on that grid's ny and nz.
 */
package dev.tomer.visceral.client.gore;

import dev.tomer.visceral.chem.SandBody;
import dev.tomer.visceral.combat.BodyRegion;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.function.Predicate;

/**
 * Maps the cells of a carver grid onto the fixed per-region grid of
 * {@link SandBody}, so a glass mask kept in region coordinates can be
 * applied to, and taken back from, grids of any resolution.
 *
 * <p>An <i>applied</i> cell is one of the grid's own linear indices
 * ({@link #cell}) that has already been carved for glass.</p>
 */
public final class SandLayout {
    private SandLayout() {}

    /** The canonical {@link SandBody} voxel a grid cell maps to, scaled
     * from the grid's extents onto {@link SandBody#dims}. With {@code yUp}
     * the grid's rows are read top-down first. */
    public static int canon(BodyRegion r, VoxelCarver.Grid g, int i, int j, int k, boolean yUp) {
        int[] d = SandBody.dims(r);
        // Flipping j makes grid row 0 read the last canonical row when yUp is set.
        int jj = yUp ? g.ny - 1 - j : j;
        // Samples at the cell centre as a fraction of the extent: with nx=4, d[0]=10 and i=3,
        // (3.5/4)*10=8.75 gives voxel 8; the min keeps the result at most d[0]-1.
        int ci = Math.min(d[0] - 1, (int) ((i + 0.5) / g.nx * d[0]));
        int cj = Math.min(d[1] - 1, (int) ((jj + 0.5) / g.ny * d[1]));
        int ck = Math.min(d[2] - 1, (int) ((k + 0.5) / g.nz * d[2]));
        return SandBody.index(r, ci, cj, ck);
    }

    /**
     * The largest grid with no {@link VoxelCarver.Grid#parent parent};
     * falls back to {@code grids.get(0)} when every grid has one.
     */
    public static VoxelCarver.Grid main(VoxelCarver c) {
        // Starting from the first grid means a parented first grid is kept only when no grid lacks
        // a parent.
        VoxelCarver.Grid best = c.grids.get(0);
        for (VoxelCarver.Grid g : c.grids) {
            if (g.parent != null) continue;
            // While best still has a parent, any parentless grid replaces it regardless of size;
            // after that only a strictly larger volume wins, so ties keep the earlier grid.
            if (best.parent != null || g.nx * g.ny * g.nz > best.nx * best.ny * best.nz) best = g;
        }
        return best;
    }

    /** A grid cell's linear index in an {@code applied} mask. */
    public static int cell(VoxelCarver.Grid g, int i, int j, int k) {
        // Row-major with k fastest: with ny=3 and nz=4, cell (1,2,3) is (1*3+2)*4+3 = 23.
        return (i * g.ny + j) * g.nz + k;
    }

    /**
     * Carve every cell of {@code g} whose canonical voxel reads glass and
     * that is not yet in {@code applied}, marking it applied.
     *
     * @return the cells this pass carved
     */
    public static List<VoxelCarver.Removed> newGlass(BodyRegion r, VoxelCarver.Grid g, BitSet glass, BitSet applied, boolean yUp) {
        List<VoxelCarver.Removed> out = new ArrayList<>();
        for (int i = 0; i < g.nx; i++)
            for (int j = 0; j < g.ny; j++)
                for (int k = 0; k < g.nz; k++) {
                    int c = cell(g, i, j, k);
                    // An applied cell is never carved twice, even when its voxel still reads
                    // glass.
                    if (applied.get(c) || !glass.get(canon(r, g, i, j, k, yUp))) continue;
                    applied.set(c);
                    out.add(new VoxelCarver.Removed(g, i, j, k));
                    VoxelCarver.take(g, i, j, k);
                }
        return out;
    }

    /**
     * Drop from {@code applied} every cell whose canonical voxel no longer
     * reads glass, and return those cells.
     */
    public static List<VoxelCarver.Removed> noLongerGlass(BodyRegion r, VoxelCarver.Grid g, BitSet glass, BitSet applied, boolean yUp) {
        List<VoxelCarver.Removed> out = new ArrayList<>();
        // Only cells already in applied are visited, so cells that were never carved are never
        // returned.
        for (int c = applied.nextSetBit(0); c >= 0; c = applied.nextSetBit(c + 1)) {
            // Inverts cell(): with ny=3, nz=4, c=23 gives i=23/12=1, j=(23/4)%3=2, k=23%4=3.
            int i = c / (g.ny * g.nz), j = (c / g.nz) % g.ny, k = c % g.nz;
            if (!glass.get(canon(r, g, i, j, k, yUp))) out.add(new VoxelCarver.Removed(g, i, j, k));
        }
        // Clearing happens after the scan, so the bit set is not changed while it is being walked.
        for (VoxelCarver.Removed x : out) applied.clear(cell(g, x.i(), x.j(), x.k()));
        return out;
    }

    /** The total solid count over all parts. */
    public static int grains(List<VoxelCarver> parts) {
        int n = 0;
        for (VoxelCarver c : parts) n += c.solidCount();
        return n;
    }

    /**
     * Put back every empty cell of every grid, except cells applied on
     * {@code g} and cells {@code beyond} accepts, then clear the ash.
     *
     * @return how many cells came back
     */
    public static int reform(VoxelCarver c, VoxelCarver.Grid g, BitSet applied, Predicate<VoxelCarver.Removed> beyond) {
        int n = 0;
        for (VoxelCarver.Grid grid : c.grids)
            for (int i = 0; i < grid.nx; i++)
                for (int j = 0; j < grid.ny; j++)
                    for (int k = 0; k < grid.nz; k++) {
                        // Applied cells of g stay empty; other grids have no applied mask and are
                        // all candidates.
                        if (grid == g && applied.get(cell(g, i, j, k))) continue;
                        VoxelCarver.Removed r = new VoxelCarver.Removed(grid, i, j, k);
                        // Solid cells need nothing, and cells beyond accepts are left empty.
                        if (grid.isSolid(i, j, k) || beyond.test(r)) continue;
                        // Only cells putBack reports as restored are counted.
                        if (VoxelCarver.putBack(grid, i, j, k)) n++;
                    }
        // The ash is cleared once, after every grid has been restored.
        c.clearAsh();
        return n;
    }
}
