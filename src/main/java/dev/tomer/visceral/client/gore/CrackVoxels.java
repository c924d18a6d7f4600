/*
 * Lets a brittle-body crack model act on a carver's voxel grids. A blow is routed to one root grid
 * (largest for strike, nearest for strikeAt) and turned into a CrackGrid.Strike. apply keeps one
 * CrackGrid per grid, copies the grid's solid cells into it, and runs the strike. It then paints
 * cracked and darkened cells, removes dented, chipped and broken-off voxels, and reports what it
 * took. MIRRORS and PAINTED are static and shared by every carver; clear drops both for a carver's
 * grids, and holds, held and cracked only read MIRRORS.
 */
package dev.tomer.visceral.client.gore;

import dev.tomer.visceral.chem.CrackGrid;
import dev.tomer.visceral.chem.HardBody;
import dev.tomer.visceral.chem.HardRules;
import dev.tomer.visceral.chem.MaterialForm;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import org.joml.Vector3f;

/**
 * Adapter applying {@link CrackGrid} (the shared brittle-body model) to
 * {@link VoxelCarver}'s voxel grids. CrackGrid decides what a blow does; this
 * class mirrors each grid's solid cells into the model, paints the resulting
 * cracks and dents in material palettes, and removes chipped and broken-off
 * voxels from the carver.
 */
public final class CrackVoxels {

    private CrackVoxels() {}

    /**
     * Crack models keyed weakly by grid; an entry is made on the first strike with a material that
     * CrackGrid.of accepts, and it lives until clear() or until the grid is collected.
     */
    private static final Map<VoxelCarver.Grid, CrackGrid> MIRRORS = new WeakHashMap<>();
    /** Cells painted through the carver's ash layer, so clear() can reset exactly those. */
    private static final Map<VoxelCarver.Grid, BitSet> PAINTED = new WeakHashMap<>();

    /** What one blow did: chipped voxels, broken-off chunks, and the struck face. */
    public record Struck(List<VoxelCarver.Removed> chips, List<List<VoxelCarver.Removed>> chunks,
                         boolean changed, int face) {
        static Struck none() { return new Struck(List.of(), List.of(), false, 4); }
    }

    /** The largest root grid of a carver, preferring non-secondary grids; null if it has none. */
    @Nullable
    static VoxelCarver.Grid main(VoxelCarver carver) {
        // Only root grids (parent == null) count. A primary grid always beats a secondary one,
        // whatever its size; between grids of the same kind the larger cell count wins, and ties
        // keep the earlier grid. For example, a primary 2x2x2 beats a secondary 10x10x10.
        VoxelCarver.Grid best = null;
        for (VoxelCarver.Grid g : carver.grids) {
            if (g.parent != null) continue;
            if (best == null || best.secondary && !g.secondary
                    || best.secondary == g.secondary
                            && g.nx * g.ny * g.nz > best.nx * best.ny * best.nz) best = g;
        }
        return best;
    }

    /**
     * Apply one impact to the carver's main grid and perform its verdict.
     * Chips/chunks are returned as voxel references for the host to drop.
     */
    public static Struck strike(VoxelCarver carver, HardBody.Impact imp, MaterialForm form, boolean mayCut) {
        VoxelCarver.Grid g = main(carver);
        if (g == null) return Struck.none();
        // HardBody.strikeOf works out cell, face and energy from the impact and the grid's
        // dimensions.
        return apply(carver, g, HardBody.strikeOf(imp, g.nx, g.ny, g.nz, mayCut), form);
    }

    /** Apply an impact at a known position and direction, on the root grid nearest
     *  to that point. Limbs anchor at the top, other parts at their largest piece. */
    public static Struck strikeAt(VoxelCarver carver, Vector3f point, Vector3f into, float energy,
                                  int seed, MaterialForm form, boolean limb, boolean mayCut, int kind) {
        VoxelCarver.Grid g = gridAt(carver, point);
        if (g == null) return Struck.none();
        // The hit point and direction are moved into the grid's cube space, so the cell is found
        // from the offset to the cube's minimum corner.
        Vector3f c = g.partToCube.transformPosition(new Vector3f(point));
        Vector3f d = g.partToCube.transformDirection(new Vector3f(into));
        int i = cell(c.x - g.cube.min().x(), g.cell.x, g.nx);
        int j = cell(c.y - g.cube.min().y(), g.cell.y, g.ny);
        int k = cell(c.z - g.cube.min().z(), g.cell.z, g.nz);
        // The struck face comes from the travel direction in cube space, not from the world
        // direction.
        int face = HardRules.faceOf(new double[]{d.x, d.y, d.z});
        CrackGrid.Strike s = new CrackGrid.Strike(i, j, k, face, energy, seed,
                limb ? CrackGrid.Anchor.TOP : CrackGrid.Anchor.LARGEST,
                mayCut, !limb, kind);
        return apply(carver, g, s, form);
    }

    private static int cell(float along, float size, int n) {
        // Clamps to [0, n-1], so a point outside the cube still maps to an edge cell. The 1e-6
        // floor on size avoids dividing by zero. For example, along 0.35, size 0.1 and n 3 give
        // floor(3.5) = 3, which clamps to 2; a negative along gives 0.
        return Math.max(0, Math.min(n - 1, (int) Math.floor(along / Math.max(1.0e-6F, size))));
    }

    @Nullable
    private static VoxelCarver.Grid gridAt(VoxelCarver carver, Vector3f point) {
        VoxelCarver.Grid best = null;
        float bestD = Float.MAX_VALUE;
        Vector3f c = new Vector3f();
        for (VoxelCarver.Grid g : carver.grids) {
            if (g.parent != null) continue;
            g.partToCube.transformPosition(point, c);
            // Each axis distance is zero inside the box and grows outside it, so the total is the
            // squared distance from the point to the grid's box.
            float dx = Math.max(0, Math.max(g.cube.min().x() - c.x, c.x - g.cube.max().x()));
            float dy = Math.max(0, Math.max(g.cube.min().y() - c.y, c.y - g.cube.max().y()));
            float dz = Math.max(0, Math.max(g.cube.min().z() - c.z, c.z - g.cube.max().z()));
            // Secondary grids lose ties to primary ones.
            float d = dx * dx + dy * dy + dz * dz + (g.secondary ? 1.0e-4F : 0);
            // The strict less-than keeps the earlier grid on an exact tie.
            if (d < bestD) { bestD = d; best = g; }
        }
        return best;
    }

    private static Struck apply(VoxelCarver carver, VoxelCarver.Grid g, CrackGrid.Strike s, MaterialForm form) {
        // A null hardness means CrackGrid has no brittle rule for this material, so nothing
        // happens and no mirror is made.
        CrackGrid.Hardness hard = CrackGrid.of(form);
        if (hard == null) return Struck.none();
        CrackGrid m = MIRRORS.computeIfAbsent(g, x -> new CrackGrid(x.nx, x.ny, x.nz));
        // Bring the model's solid cells in line with the grid before striking.
        for (int idx = 0; idx < m.size(); idx++) {
            boolean on = g.isSolid(m.iOf(idx), m.jOf(idx), m.kOf(idx));
            if (on != m.solidAt(idx)) m.setSolid(idx, on);
        }
        CrackGrid.Outcome out = m.strike(s, hard);
        // An outcome with nothing in it returns none(), but the mirror made above stays, so
        // cracked() reports true from here on.
        if (!out.any()) return Struck.none();

        // The grid's list position varies the palette picks; it is -1 if the grid is not in the
        // list.
        int gi = carver.grids.indexOf(g);
        // Model indices serve directly as ash-array indices here and in paintRaw and clear, so the
        // model's index order must match the grid's ash layout.
        BitSet painted = PAINTED.computeIfAbsent(g, x -> new BitSet());
        for (int idx : out.cracked) {
            paint(carver, g, m, idx, crackShade(form, out.tore, m, idx, gi), painted);
        }
        // Cells that are both darkened and cracked keep the crack colour painted just above.
        for (int idx : out.darkened) if (!m.cracked(idx)) {
            paint(carver, g, m, idx, pick(IRON_DENT, m, idx, gi), painted);
        }
        for (int idx : out.dented) {
            VoxelCarver.take(g, m.iOf(idx), m.jOf(idx), m.kOf(idx));
        }

        List<VoxelCarver.Removed> chips = new ArrayList<>();
        for (int idx : out.chips) {
            // A chip is coloured before it is taken, so the dropped voxel carries the crack shade.
            // If the carver did not accept the ash, the colour is written into the array directly.
            if (!painted.get(idx)) paintRaw(g, idx, crackShade(form, out.tore, m, idx, gi));
            // A chip is reported only when take succeeds, so cells that were already empty never
            // reach the host.
            if (VoxelCarver.take(g, m.iOf(idx), m.jOf(idx), m.kOf(idx))) {
                chips.add(new VoxelCarver.Removed(g, m.iOf(idx), m.jOf(idx), m.kOf(idx)));
            }
        }
        List<List<VoxelCarver.Removed>> chunks = new ArrayList<>();
        for (List<Integer> piece : out.chunks) {
            List<VoxelCarver.Removed> voxels = new ArrayList<>();
            for (int idx : piece) {
                // Broken-off pieces show the undamaged body colour instead of a crack shade.
                if (!painted.get(idx)) paintRaw(g, idx, bodyShade(form, m, idx, gi));
                if (VoxelCarver.take(g, m.iOf(idx), m.jOf(idx), m.kOf(idx))) {
                    voxels.add(new VoxelCarver.Removed(g, m.iOf(idx), m.jOf(idx), m.kOf(idx)));
                }
            }
            // A piece whose voxels were all already gone is left out, so every listed chunk is
            // non-empty.
            if (!voxels.isEmpty()) chunks.add(voxels);
        }
        return new Struck(chips, chunks, true, s.face());
    }

    private static void paint(VoxelCarver carver, VoxelCarver.Grid g, CrackGrid m,
                              int idx, int rgb, BitSet painted) {
        // The cell is recorded for clear() only when the carver reports that it applied the ash.
        if (carver.ash(g, m.iOf(idx), m.jOf(idx), m.kOf(idx), rgb)) painted.set(idx);
    }

    /** Writes the colour straight into the grid's ash layer, bypassing the carver. */
    private static void paintRaw(VoxelCarver.Grid g, int idx, int rgb) {
        // The ash array is allocated lazily, one int per cell. Cells written here are not added to
        // PAINTED.
        if (g.ash == null) g.ash = new int[g.nx * g.ny * g.nz];
        g.ash[idx] = (rgb & 0xFFFFFF) | 0x40_00_00_00;
    }

    // ---- palettes + per-voxel variation -------------------------------------

    // Stone crack shades, lightest to darkest.
    static final int[]
        STONE_CRACK = {0x5b5b5b, 0x525252, 0x494949, 0x3F3F40},
        DIAMOND_CRACK = {0x0F7672, 0x0C6461, 0x0A5451, 0x13837E},
        IRON_DENT = {0x707070, 0x666666, 0x5C5C5C},
        IRON_CRACK = {0x464646, 0x3C3C3C, 0x333333},
        IRON_BODY = {0xDCDCDC, 0xC7C7C7, 0xB4B4B4, 0xA0A0A0};

    /** Crack colour for a voxel of the given material. */
    static int crackShade(MaterialForm form, boolean tore, CrackGrid m, int idx, int gi) {
        return switch (form) {
            // Diamond cracks pick from their own teal palette; other materials fall back to stone
            // grey.
            case DIAMOND -> pick(DIAMOND_CRACK, m, idx, gi);
            // Iron gets the darker crack palette only when the outcome reports tore, and the
            // lighter dent palette otherwise.
            case IRON -> pick(tore ? IRON_CRACK : IRON_DENT, m, idx, gi);
            default -> pick(STONE_CRACK, m, idx, gi);
        };
    }

    /** Undamaged body colour for a freshly exposed stone/diamond/iron voxel. */
    static int bodyShade(MaterialForm form, CrackGrid m, int idx, int gi) {
        int i = m.iOf(idx), j = m.jOf(idx), k = m.kOf(idx);
        return switch (form) {
            case DIAMOND -> VoxelCarver.formVoxel(0x2FCFC8, i, j, k, gi);
            case IRON -> pick(IRON_BODY, m, idx, gi);
            default -> VoxelCarver.formVoxel(0x707070, i, j, k, gi);
        };
    }

    /** Deterministic per-cell palette pick, varied per grid so parts don't repeat
     *  the same pattern. */
    static int pick(int[] palette, CrackGrid m, int idx, int gi) {
        // Each coordinate and the grid index are multiplied by large constants and XORed, so the
        // same cell in the same grid always gets the same shade. The unsigned shift drops the low
        // bits, and floorMod keeps the index inside the palette.
        int v = m.iOf(idx) * 92_837_111 ^ m.jOf(idx) * 689_287_499 ^ m.kOf(idx) * 283_923_481
                ^ gi * 2_654_435;
        return palette[Math.floorMod(v >>> 4, palette.length)];
    }

    // ---- hooks -------------------------------------------------------------

    /** Does any of the carver's model bodies hold lost voxels? */
    public static boolean holds(VoxelCarver carver) {
        // Checking isEmpty first skips the per-grid lookups when nothing has been struck.
        if (MIRRORS.isEmpty()) return false;
        for (VoxelCarver.Grid g : carver.grids) {
            CrackGrid m = MIRRORS.get(g);
            if (m != null && m.lostCount() > 0) return true;
        }
        return false;
    }

    /** Was this removed voxel lost to the crack model? */
    public static boolean held(VoxelCarver.Removed r) {
        CrackGrid m = MIRRORS.isEmpty() ? null : MIRRORS.get(r.grid());
        // The voxel's coordinates are turned back into a model index to query that model's lost
        // flag.
        return m != null && m.lostAt(m.index(r.i(), r.j(), r.k()));
    }

    /** Drops the crack state of the carver's grids and resets the cells painted through the carver. */
    public static void clear(VoxelCarver carver) {
        for (VoxelCarver.Grid g : carver.grids) {
            MIRRORS.remove(g);
            // The painted set is removed with the mirror, so a later strike starts a fresh set.
            BitSet painted = PAINTED.remove(g);
            if (painted == null || g.ash == null) continue;
            for (int idx = painted.nextSetBit(0); idx >= 0; idx = painted.nextSetBit(idx + 1)) {
                // Only cells that were ashed through the carver are zeroed; cells written by
                // paintRaw keep their colour.
                g.ash[idx] = 0;
            }
        }
    }

    /** Has any of the carver's grids been struck? */
    public static boolean cracked(VoxelCarver carver) {
        // A mirror exists from the first apply with a brittle material, even if that strike
        // changed nothing.
        for (VoxelCarver.Grid g : carver.grids) if (MIRRORS.containsKey(g)) return true;
        return false;
    }
}
