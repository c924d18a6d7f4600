/*
 * Carves holes into a body made of voxel grids, then heals, regrows and tidies them again. A hit
 * can first split nearby parts of a grid into finer tiles: refineNear finds the tiles near the hit
 * points and splitNearest splits them under a per-hit budget. Later, fold merges a tile back into
 * its parent cells by majority. carve sets the per-hit fields (grain, tile counters, vox, hole,
 * fining) on entry and always resets them in its finally block; restore likewise holds
 * restoreFilter only for its own duration. restore, mature and regrowStep all refill cells only
 * next to solid tissue, using the same flat index (i * ny + j) * nz + k for every per-cell array.
 */
package dev.tomer.visceral.client.gore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;
import org.joml.Vector3f;

/**
 * Per-call settings such as grain, tilesLeft and restoreFilter live in instance fields, so each
 * carve or restore reads whatever the call in progress has set.
 */
public final class VoxelCarver {

    /**
     * In bladeSheet, SLICE and BLADE cut a clean sheet and HACK and CHOP a ragged one; fineReach
     * gives each tool its own reach formula.
     */
    public enum Tool { BULLET, ARROW, BLADE, CHOP, BLUNT, BLAST, OTHER, ACID, SLICE, HACK, BRUISE, STAB }

    /** One cell of a grid; {@code i,j,k} index that grid's own voxels. */
    public record Removed(Grid grid, int i, int j, int k) {}

    /**
     * One cell met along a traversal, with a float t carried beside it; firstCarvable scans a list
     * of these in list order.
     */
    record Visit(Grid grid, int i, int j, int k, float t) {}

    /** Every grid of the shape: the top-level grids and the fine tiles split off them. */
    public final List<Grid> grids = new ArrayList<>();
    /**
     * Any of these three flags makes damaged() true even when no cell is missing.
     */
    private boolean bony;
    private boolean marked;
    private boolean ashen;

    /** The voxel size of the current carve, and the entity scale it was made against. */
    private float vox = 0.0625F;
    private float worldScale = 1.0F;
    /**
     * Passed to fineFactor together with worldScale and grain to decide whether, and how finely, a
     * grid is split.
     */
    private float fineAbove = 0.0F;
    /** Tiles the current carve may still add, and that it has added so far: the per-hit fine budget. */
    private int tilesLeft = 0;
    /**
     * Set to 0 at the start of every carve and raised by one for each tile that splitNearest
     * splits.
     */
    private int tilesAdded;
    /** The fractional part of the current carve's fine budget. */
    private float fineDebt;
    /** How finely a wound breaks up the mesh (see {@link #woundGrain(Tool)}); 1 outside a carve. */
    private float grain = 1.0F;
    /** The rule that decides what may grow back: set around each restore, {@code null} otherwise. */
    @Nullable private Predicate<Removed> restoreFilter;
    /** Healing steps taken so far: staggers which cells fade on each step. */
    private int healSteps;
    /** Armour hole of the current carve; cleared once the carve ends. */
    @Nullable private CalibreHoles hole;
    /**
     * Reset to false whenever a carve ends.
     */
    private boolean fining;

    /**
     * The six face neighbours as {axis, step}: axis 0, 1 or 2 moves i, j or k by the step of -1 or
     * +1.
     */
    private static final int[][] AXES = {{0, -1}, {0, 1}, {1, -1}, {1, 1}, {2, -1}, {2, 1}};
    /**
     * Read through links() and indexed by gid; a null row means the cell has no neighbours in
     * other grids.
     */
    @Nullable private int[][] links;

    /**
     * For each grid with a fine factor above 1, maps the points into cube space and bounds them,
     * grown by radius. It turns that box into a range of tile indices and keeps every tile whose
     * box lies within radius of some point. Each kept tile is keyed by its distance to first.
     * Returns whether splitNearest split anything.
     */
    boolean refineNear(List<Vector3f> points, float radius, Vector3f first) {
        List<float[]> found = new ArrayList<>();
        List<Grid> owners = new ArrayList<>();
        int topCount = grids.size();
        List<Vector3f> local = new ArrayList<>(points.size());
        Vector3f cf = new Vector3f();
        for (int gi = 0; gi < topCount; gi++) {
            Grid g = grids.get(gi);
            int f = fineFactor(g, worldScale, fineAbove, grain);
            // A factor of 1 or less means this grid is not refined, so it has no tiles to look at.
            if (f <= 1) continue;
            int span = tileSpan(f);
            local.clear();
            // The bounds start inverted so that the first point sets both of them.
            float[] lo = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
            float[] hi = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            for (Vector3f p : points) {
                // A new vector for each point, because local keeps every one of them for the tile
                // tests below.
                Vector3f c = g.partToCube.transformPosition(p, new Vector3f());
                local.add(c);
                for (int ax = 0; ax < 3; ax++) {
                    lo[ax] = Math.min(lo[ax], c.get(ax) - radius);
                    hi[ax] = Math.max(hi[ax], c.get(ax) + radius);
                }
            }
            g.partToCube.transformPosition(first, cf);
            int[] t0 = new int[3], t1 = new int[3];
            int[] n = {g.nx, g.ny, g.nz};
            for (int ax = 0; ax < 3; ax++) {
                float cellA = g.cell.get(ax) * span;
                float mn = g.cube.min().get(ax);
                // Tile index is floor((coord - min) / (cell * span)), clamped to the grid. For
                // example, with n = 10 and span = 4 the last tile is (10 - 1) / 4 = 2, which holds
                // cells 8 and 9. If the box lies wholly outside, t0 exceeds t1 and the loops below
                // never run.
                t0[ax] = Math.max(0, (int) Math.floor((lo[ax] - mn) / cellA));
                t1[ax] = Math.min((n[ax] - 1) / span, (int) Math.floor((hi[ax] - mn) / cellA));
            }
            for (int tx = t0[0]; tx <= t1[0]; tx++)
                for (int ty = t0[1]; ty <= t1[1]; ty++)
                    for (int tz = t0[2]; tz <= t1[2]; tz++) {
                        float[] box = tileBox(g, tx, ty, tz, span);
                        for (Vector3f c : local)
                            if (boxDistance(box, c) <= radius) {
                                // Stores tile x, y and z, the factor f, and the distance from
                                // first's local point to the tile box; splitNearest sorts on that
                                // last value.
                                found.add(new float[]{tx, ty, tz, f, boxDistance(box, cf)});
                                owners.add(g);
                                break;   // one hit per tile, not one per point near it
                            }
                    }
        }
        return splitNearest(found, owners);
    }

    /** Split the found tiles, nearest {@code first} first, while the tile budget lasts. */
    private boolean splitNearest(List<float[]> found, List<Grid> owners) {
        // Sorts indices rather than the lists themselves, so that found and owners stay aligned;
        // the sort is ascending on the distance to first.
        Integer[] order = new Integer[found.size()];
        for (int n = 0; n < order.length; n++) order[n] = n;
        Arrays.sort(order, Comparator.comparingDouble(n -> found.get(n)[4]));
        boolean any = false;
        // Two limits apply: the carve's own tilesLeft, and a hard cap of 96 tiles in total across
        // the shape.
        int tiles = tileCount();
        for (int n : order) {
            if (tilesLeft <= 0 || tiles >= 96) break;
            float[] t = found.get(n);
            // A null from splitTile leaves both budgets untouched, so a tile that fails to split
            // costs nothing.
            if (splitTile(owners.get(n), (int) t[0], (int) t[1], (int) t[2], (int) t[3]) != null) {
                tilesLeft--; tilesAdded++; tiles++; any = true;
            }
        }
        return any;
    }

    /** One tile's region as flat corners {@code {minX,minY,minZ, maxX,maxY,maxZ}}, clipped at the grid's edge. */
    private static float[] tileBox(Grid g, int tx, int ty, int tz, int span) {
        // The max corner uses min(n, (t + 1) * span) so that a partial last tile stops at the grid
        // edge. For example, tile 2 with span 4 and n = 10 ends at min + 10 * cell, not at min +
        // 12 * cell.
        Vector3f mn = g.cube.min();
        return new float[]{
                mn.x + g.cell.x * tx * span, mn.y + g.cell.y * ty * span, mn.z + g.cell.z * tz * span,
                mn.x + g.cell.x * Math.min(g.nx, (tx + 1) * span), mn.y + g.cell.y * Math.min(g.ny, (ty + 1) * span),
                mn.z + g.cell.z * Math.min(g.nz, (tz + 1) * span)};
    }

    /** Distance from {@code p} to the {@code [minX,minY,minZ,maxX,maxY,maxZ]} box (0 if inside it). */
    private static float boxDistance(float[] b, Vector3f p) {
        // Per axis, the gap to the slab, or 0 inside it; the gaps then combine as a Euclidean
        // length. For box [0,0,0,1,1,1] and p = (2, 0.5, -1), dx = 1, dy = 0 and dz = 1, giving
        // √2.
        float dx = Math.max(0, Math.max(b[0] - p.x, p.x - b[3]));
        float dy = Math.max(0, Math.max(b[1] - p.y, p.y - b[4]));
        float dz = Math.max(0, Math.max(b[2] - p.z, p.z - b[5]));
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** The fine voxel size of a grid under the current grain; 0.0625 when the grid is not refined. */
    private float fineVoxel(Grid g) {
        int f = fineFactor(g, worldScale, fineAbove, grain);
        // Divides the largest cell side by f; a cell side of 0.25 with f = 4 gives 0.0625, the
        // same as the unrefined value.
        return f <= 1 ? 0.0625F : Math.max(g.cell.x, Math.max(g.cell.y, g.cell.z)) / f;
    }

    /** The grid's own cell size along its largest axis. */
    private static float ownVoxel(Grid g) {
        return Math.max(g.cell.x, Math.max(g.cell.y, g.cell.z));
    }

    /**
     * How far one hit reaches, per tool, in voxels: {@code {radius, length along the ray}}, each with a
     * margin of two voxels added.
     */
    static float[] fineReach(Tool tool, float damage, float f, boolean big, float halfVox) {
        // The body's diameter in voxels, rounded and at least 2; halfVox = 3.4 gives 7.
        float full = Math.max(2, Math.round(halfVox * 2));
        // Blends damage and f; damage 10 with f = 0.5 gives 6 + 3 = 9.
        float power = damage * 0.6F + f * 6;
        float r, l;
        switch (tool) {
            case BULLET -> {
                // A big bullet scales with the body; a small one grows with f, which is capped at
                // 1.6. Its length doubles the diameter once f ≥ 0.3 or damage ≥ 6.
                r = big ? halfVox * 1.25F : 1.6F + 1.5F * Math.min(f, 1.6F);
                l = f >= 0.30F || damage >= 6.0F ? full * 2.0F : 2.0F + damage;
            }
            case ARROW -> {
                r = 2f; l = 6f;
            }
            case BLADE, CHOP, SLICE, HACK -> {
                boolean ragged = tool == Tool.CHOP || tool == Tool.HACK;
                // Half the cut length plus 2. With full = 7 and power = 9, a clean edge gives
                // min(9, 13.8) * 0.5 + 2 = 6.5, which becomes 8.5 after the final margin.
                float kerf = Math.min(full + 2.0F, 3.0F + power * (ragged ? 0.9F : 1.2F)) * 0.5F + 2.0F;
                float wide = big ? full + 2.0F : Math.max(1F, Math.min(full - 1.0F, 1.5F + power * 0.45F));
                r = kerf; l = wide;
            }
            case BLUNT -> {
                r = big ? halfVox * 0.9F : 1.0F + 2.0F * Math.min(f, 1.5F);
                l = big ? 3.5F : 1.5F;
            }
            case BLAST -> {
                r = (2.0F + 3.0F * f) * 1.4F; l = r;
            }
            case ACID -> {
                r = (1.3F + 0.6F * f) * 1.5F; l = r;
            }
            case BRUISE -> {
                // For a bruise, the splinter ring widens the dent, and the radius adds a further
                // margin on top of the ring; the length is only the thin tether.
                float dent = big ? Math.max(2F, halfVox * 0.7F) : 1.0F + 1.2F * Math.min(f, 1.5F);
                float splinter = dent + 1.5F + 1.5F * Math.min(f, 1.5F);
                float tether = big ? 2.5F : 1.0F;
                r = splinter + 3.0F + 3.0F * Math.min(f, 1.5F) + (big ? 3 : 0); l = tether;
            }
            case STAB -> {
                // A big stab runs twice the diameter; otherwise it grows with power but stays
                // within 1.2 times the diameter.
                l = big ? full * 2 : Math.min(full * 1.2f, 2.0f + power * 0.7f);
                r = big ? 1.4F : 1.0F;
            }
            default -> {
                r = 1.2F; l = 1f;
            }
        }
        // A big blow is floored at the body's own size, except for the tools that keep small wounds.
        if (big && tool != Tool.BULLET && tool != Tool.BLUNT && tool != Tool.ARROW
                && tool != Tool.SLICE && tool != Tool.HACK && tool != Tool.BRUISE && tool != Tool.STAB) {
            // Only BLADE, CHOP, BLAST, ACID and OTHER reach here. With halfVox = 4, rr = 4.4, so
            // the radius becomes at least 5.72 and the length at least 4.4.
            float rr = halfVox * 1.1F;
            r = Math.max(r, rr * 1.3F);
            l = Math.max(l, rr);
        }
        // The two-voxel margin is added last, after any floor.
        return new float[]{r + 2.0F, l + 2.0F};
    }

    /**
     * The flat sheet of points an edged tool's swing sweeps through, one cell apart, oriented across the
     * ray and tilted by the seed; {@code null} for tools without an edge. {@code unit} is the cell size.
     */
    @Nullable static List<Vector3f> bladeSheet(Tool tool, Vector3f entry, Vector3f d, float damage, float f,
                                               float halfVox, int seed, float unit) {
        boolean ragged;
        // Only the four edged tools get a sheet; their clean or ragged kind changes the length and
        // depth factors below.
        if (tool == Tool.SLICE || tool == Tool.BLADE) ragged = false;
        else if (tool == Tool.HACK || tool == Tool.CHOP) ragged = true;
        else return null;
        // Crossing d with the up axis gives a horizontal edge direction. That product is short
        // when d is close to vertical, and the x axis is used instead.
        Vector3f across = new Vector3f(d).cross(0f, 1f, 0f);
        if (across.lengthSquared() < 0.01f) across.set(d).cross(1f, 0f, 0f); // flying nearly straight up
        across.normalize();
        // The unsigned shift keeps the value non-negative, so (seed >>> 4) % 70 lies in 0..69 and
        // the tilt in -35..34 degrees; for example, seed 0x50 gives 5 and so -30°.
        float tilt = (float) Math.toRadians(((seed >>> 4) % 70) - 35); // ±35°
        across.rotateAxis(tilt, d.x, d.y, d.z);
        float full = Math.max(2, Math.round(halfVox * 2));
        float power = damage * 0.6F + f * 6;
        // The same length and depth formulas as the kerf and width in fineReach, except for a
        // ragged depth base of 1.5.
        float length = Math.min(full + 2.0F, 3.0F + power * (ragged ? 0.9F : 1.2F));
        float depth  = Math.max(1.0F, Math.min(full - 1.0F, (ragged ? 1.5F : 1.2F) + power * 0.45F));
        // Widens the depth range on both sides by 0.175 of the length, so the tilted edge is still
        // covered.
        float slant  = length * 0.5F * 0.35F;
        List<Vector3f> out = new ArrayList<>();
        // A grid of steps one unit apart, where 0.001 absorbs float drift at the top end. For
        // length 9, slant 1.575 and depth 5, s takes 12 values and t takes 14, giving 168 points.
        for (float s = -length * 0.5F - 1.0F; s <= length * 0.5F + 1.0F + 0.001F; s += 1f)
            for (float t = -2f - slant; t <= depth + 3f + slant + 0.001f; t += 1f)
                out.add(new Vector3f(entry).fma(s * unit, across).fma(t * unit, d));
        return out;
    }

    /** Fold every fine tile back into the grid it was split from. */
    public void unrefine() {
        boolean any = false;
        // Walks backwards because fold removes entry n from grids.
        for (int n = grids.size() - 1; n >= 0; n--)
            if (grids.get(n).parent != null) { fold(n); any = true; }
        // shapeChanged runs only when at least one tile was folded.
        if (any) shapeChanged();
    }

    /** Fold every fine tile that has lost nothing, carries no scars and holds nothing its parent cannot show. */
    public boolean foldHealed() {
        boolean any = false;
        for (int n = grids.size() - 1; n >= 0; n--) {
            Grid t = grids.get(n);
            // Top-level grids are skipped, and so are tiles that have lost a cell or still carry
            // scars.
            if (t.parent == null || t.lost != 0 || t.scars != 0 || !plain(t)) continue;
            fold(n);
            any = true;
        }
        if (any) shapeChanged();
        return any;
    }

    /** Does this tile carry nothing its parent cannot show? */
    private static boolean plain(Grid t) {
        // Only solid fine cells are checked. Each must match its parent cell's wound, char and
        // bone marks, and hold no heat, rot or ash where those arrays exist.
        for (int idx = 0; idx < t.solid.length; idx++) {
            if (t.solid[idx] == 0) continue;
            int p = t.parentIndex(idx);
            if (t.wound[idx] != t.parent.wound[p] || t.charred[idx] != t.parent.charred[p]
                    || t.bone[idx] != t.parent.bone[p]
                    || t.heat != null && t.heat[idx] != 0 || t.rot != null && t.rot[idx] != 0
                    || t.ash != null && t.ash[idx] != 0) return false;
        }
        return true;
    }

    /** Fold tile {@code n} back into its parent: each parent block it owns takes the tile's marks if at least
     *  half of its fine cells are solid and is cleared otherwise; then the tile is dropped. */
    private void fold(int n) {
        Grid t = grids.get(n);
        Grid g = t.parent;
        // Each block of f cells per side in the tile maps to one parent cell at (ox + a, oy + b,
        // oz + c).
        int bx = t.nx / t.f, by = t.ny / t.f, bz = t.nz / t.f;
        for (int a = 0; a < bx; a++)
            for (int b = 0; b < by; b++)
                for (int c = 0; c < bz; c++) {
                    int p = ((t.ox + a) * g.ny + (t.oy + b)) * g.nz + (t.oz + c);
                    // Skips blocks that the tile does not own, and all blocks when the parent has
                    // no ownership array.
                    if (g.fineOwner == null || g.fineOwner[p] != t) continue;
                    g.fineOwner[p] = null;
                    // The worst wound and the first char and bone mark among the block's solid fine cells.
                    int there = t.blockSolid[(a * by + b) * bz + c];
                    byte wound = 0, charred = 0, bone = 0;
                    for (int i = a * t.f; i < (a + 1) * t.f; i++)
                        for (int j = b * t.f; j < (b + 1) * t.f; j++)
                            for (int k = c * t.f; k < (c + 1) * t.f; k++) {
                                int idx = (i * t.ny + j) * t.nz + k;
                                if (t.solid[idx] == 0) continue;
                                wound = (byte) Math.max(wound, t.wound[idx]);
                                // The wound keeps the highest value. Char and bone keep the first
                                // non-zero value in i, j, k order.
                                charred = charred == 0 ? t.charred[idx] : charred;
                                bone = bone == 0 ? t.bone[idx] : bone;
                            }
                    // Compares the solid count with fineCube(): a tie keeps the block and its
                    // marks, and fewer solid cells clear the parent cell.
                    if (there * 2 >= t.fineCube()) { g.wound[p] = wound; g.charred[p] = charred; g.bone[p] = bone; }
                    else g.clear(t.ox + a, t.oy + b, t.oz + c);
                }
        // The tile is flagged detached and the parent's edit count rises before the tile leaves
        // the list.
        t.detached = true;
        g.edits++;
        grids.remove(n);
    }

    /** True once the body is bony, marked or ashen, or any top-level grid has lost a cell. */
    public boolean damaged() {
        // The flags are checked first; then any grid in the list with removed above 0 counts as
        // damage.
        if (bony || marked || ashen) return true;
        for (Grid g : grids) if (g.removed > 0) return true;
        return false;
    }

    /** Char every solid neighbour of each removed cell. */
    public static void sear(List<Removed> removed) {
        for (Removed r : removed)
            for (int[] ax : AXES) {
                int i = r.i() + (ax[0] == 0 ? ax[1] : 0);
                int j = r.j() + (ax[0] == 1 ? ax[1] : 0);
                int k = r.k() + (ax[0] == 2 ? ax[1] : 0);
                if (r.grid().isSolid(i, j, k))
                    r.grid().charred[(i * r.grid().ny + j) * r.grid().nz + k] = 1;
            }
    }

    /** {@link #sear}, and also char the removed cell itself wherever it borders a solid one. */
    public static void searBothSides(List<Removed> removed) {
        for (Removed r : removed) {
            Grid own = r.grid();
            for (int[] ax : AXES) {
                int i = r.i() + (ax[0] == 0 ? ax[1] : 0);
                int j = r.j() + (ax[0] == 1 ? ax[1] : 0);
                int k = r.k() + (ax[0] == 2 ? ax[1] : 0);
                // Only borders with a solid neighbour are marked, and there both sides are charred
                // in the same grid's array.
                if (!own.isSolid(i, j, k)) continue;
                own.charred[(i * own.ny + j) * own.nz + k] = 1;
                own.charred[(r.i() * own.ny + r.j()) * own.nz + r.k()] = 1;
            }
        }
    }

    /** Put back up to {@code count} removed cells, growing only from solid tissue. Returns how many healed. */
    public int restore(int count) { return restore(count, null); }

    /** {@link #restore(int)}, limited to the cells {@code allowed} accepts when it is given. */
    public int restore(int count, @Nullable Predicate<Removed> allowed) {
        // The filter is cleared in finally, so a pass that throws cannot leave it set for a later
        // restore.
        restoreFilter = allowed;
        try {
            return restoreGrowing(count);
        } finally {
            restoreFilter = null;
        }
    }

    /** Run restore passes until the count is met or a pass puts nothing back. */
    private int restoreGrowing(int count) {
        int done = 0, put;
        while (done < count && (put = restorePass(count - done)) > 0) done += put;
        return done;
    }

    /** One pass over every removed cell, deepest first, filling those that touch solid tissue. */
    private int restorePass(int count) {
        boolean any = solidCount() > 0;   // with nothing solid left, the first cell needs no neighbour
        List<Removed> gone = new ArrayList<>();
        // Candidates are cells that are not solid, not inner cloth, owned by the tile when in a
        // tile, and accepted by the filter.
        for (Grid g : grids)
            for (int i = 0; i < g.nx; i++)
                for (int j = 0; j < g.ny; j++)
                    for (int k = 0; k < g.nz; k++)
                        if (!g.isSolid(i, j, k)
                                && !(g.cloth && g.depth(i, j, k) >= 1)
                                // A fine tile only grows back the cells it owns.
                                && (g.parent == null || g.ownsAt(i, j, k))
                                && (restoreFilter == null || restoreFilter.test(new Removed(g, i, j, k))))
                            gone.add(new Removed(g, i, j, k));
        // Sorted by depth, deepest first. Cells filled earlier in the pass are solid for the
        // touchesSolid checks of the cells after them.
        gone.sort((a, b) -> Integer.compare(b.grid().depth(b.i(), b.j(), b.k()),
                a.grid().depth(a.i(), a.j(), a.k())));
        int done = 0;
        for (Removed r : gone) {
            if (done >= count) break;
            if (any && !touchesSolid(r)) continue;   // never seed free-floating tissue mid-air
            // A cell that fill refuses is skipped and does not count.
            if (!r.grid().fill(r.i(), r.j(), r.k())) continue;
            done++; any = true;
        }
        return done;
    }

    /** Scar pulses left, bucketed: 0 healed, 1 up to 6, 2 up to 12, 3 more. */
    public static int scarStage(int left) { return left <= 0 ? 0 : left <= 6 ? 1 : left <= 12 ? 2 : 3; }

    /** Does any grid still carry scars? */
    public boolean scarred() {
        for (Grid g : grids) if (g.scars > 0) return true;
        return false;
    }

    /**
     * One healing step: every scarred cell loses a pulse, and with {@code fade} a staggered quarter of the
     * wound marks fade one step; then healed tiles fold. Returns whether anything visible changed.
     */
    public boolean mature(boolean fade) {
        // Post-increment, so the first call works with step 0.
        int step = healSteps++;
        boolean changed = false;
        for (Grid g : grids) {
            if (g.scars > 0) {
                for (int idx = 0; idx < g.scar.length; idx++) {
                    // Each non-zero scar byte counts down one. Reaching 0 lowers the grid's scars
                    // count, and changed is set only when the stage bucket changes: 7 to 6 does, 5
                    // to 4 does not.
                    int left = g.scar[idx];
                    if (left == 0) continue;
                    g.scar[idx] = (byte) (left - 1);
                    if (left == 1) g.scars--;
                    changed |= scarStage(left) != scarStage(left - 1);
                }
            }
            if (!fade) continue;
            for (int i = 0; i < g.nx; i++)
                for (int j = 0; j < g.ny; j++)
                    for (int k = 0; k < g.nz; k++) {
                        int idx = (i * g.ny + j) * g.nz + k;
                        byte w = g.wound[idx];
                        // Marks 0 and 3 never fade. (i + j + k + step) & 3 picks one cell in four
                        // along diagonals and shifts with each step, so four steps reach every
                        // cell.
                        if (w != 0 && w != 3 && ((i + j + k + step) & 3) == 0) {
                            // Mark 2 becomes 1, 4 becomes 6, and every other mark becomes 0.
                            g.wound[idx] = switch (w) { case 2 -> 1; case 4 -> 6; default -> 0; };
                            changed = true;
                        }
                    }
        }
        // The non-short-circuit | makes foldHealed run even when changed is already true.
        return foldHealed() | changed;
    }

    /** Does any surface cell still carry a wound mark other than mark 3? */
    public boolean stained() {
        for (Grid g : grids)
            for (int i = 0; i < g.nx; i++)
                for (int j = 0; j < g.ny; j++)
                    for (int k = 0; k < g.nz; k++) {
                        byte w = g.wound[(i * g.ny + j) * g.nz + k];
                        // Only surface cells (depth 0) count.
                        if (w != 0 && w != 3 && g.depth(i, j, k) == 0) return true;
                    }
        return false;
    }

    /** The order a cell grows back in: 0 first, 2 last. Cloth is always 2; for a head's main grid depth 1
     *  comes first and deeper cells next; elsewhere the core comes first, then inner cells, then the surface. */
    public static int growStage(Grid g, int i, int j, int k, boolean head) {
        if (g.cloth) return 2;
        int depth = g.depth(i, j, k);
        // For example, on a head's main grid, depth 1 gives stage 0, depth 3 gives 1 and depth 0
        // gives 2.
        if (head && !g.secondary) return depth == 1 ? 0 : depth >= 2 ? 1 : 2;
        if (g.inCore(i, j, k)) return 0;
        return depth >= 1 ? 1 : 2;
    }

    /** Fold all fine tiles back, then clear every cell and every mark of every grid. */
    public void emptyAll() {
        // Folding first means only top-level grids remain to be cleared.
        unrefine();
        for (Grid g : grids) {
            for (int i = 0; i < g.nx; i++)
                for (int j = 0; j < g.ny; j++)
                    for (int k = 0; k < g.nz; k++)
                        g.clear(i, j, k);
            Arrays.fill(g.charred, (byte) 0);
            Arrays.fill(g.wound, (byte) 0);
            Arrays.fill(g.bone, (byte) 0);
        }
    }

    /**
     * One regrowth step: fills the missing cells of the earliest growth stage that still has any (see
     * {@link #growStage}), in {@code order}, about a {@code stepsPerStage}-th of that stage's cells per step.
     * Returns how many cells filled — 0 once nothing is missing.
     */
    public int regrowStep(int stepsPerStage, boolean head, ToDoubleFunction<Removed> order) {
        // total counts every eligible cell of each stage, filled or not, so that the step size
        // follows the stage's full size.
        int[] total = new int[3];
        List<Removed> gone = new ArrayList<>();
        List<Integer> stages = new ArrayList<>();
        // 3 means no stage yet; it stays 3 when nothing is missing.
        int stage = 3;
        for (Grid g : grids)
            for (int i = 0; i < g.nx; i++)
                for (int j = 0; j < g.ny; j++)
                    for (int k = 0; k < g.nz; k++) {
                        if (g.cloth && g.depth(i, j, k) >= 1) continue;   // cloth regrows only its outer layer
                        int st = growStage(g, i, j, k, head);
                        total[st]++;
                        if (g.isSolid(i, j, k)) continue;
                        gone.add(new Removed(g, i, j, k));
                        stages.add(st);
                        stage = Math.min(stage, st);
                    }
        if (stage > 2) return 0;   // nothing missing
        List<Removed> now = new ArrayList<>();
        // Only the earliest stage is worked on, in ascending order of the given key.
        for (int n = 0; n < gone.size(); n++) if (stages.get(n) == stage) now.add(gone.get(n));
        now.sort(Comparator.comparingDouble(order));
        // ceil(total / stepsPerStage) with a floor of 1, where stepsPerStage ≤ 0 acts as 1; 50
        // cells over 8 steps gives 7 per step.
        int count = Math.max(1, (int) Math.ceil(total[stage] / (double) Math.max(1, stepsPerStage)));
        // As in restorePass, a shape with no solid cell lets the first fill happen without a
        // neighbour.
        boolean any = solidCount() > 0;
        int done = 0;
        // Sweep the stage until the count is met or a sweep fills nothing.
        while (done < count) {
            int put = 0;
            for (Removed r : now) {
                if (done >= count) break;
                if (any && !touchesSolid(r)) continue;
                if (!r.grid().fill(r.i(), r.j(), r.k())) continue;
                done++; put++; any = true;
            }
            // A sweep that fills nothing would repeat identically, so the loop stops.
            if (put == 0) break;
        }
        // Nothing touched solid tissue: seed the first cell that fills.
        if (done == 0) for (Removed r : now) {
            if (r.grid().fill(r.i(), r.j(), r.k())) { done = 1; break; }
        }
        return done;
    }

    /** Orders cells by their squared distance to {@code point}, nearest first. */
    public static ToDoubleFunction<Removed> nearest(Vector3f point) {
        // The returned function reuses one vector c for every cell instead of allocating a new one
        // each time.
        Vector3f c = new Vector3f();
        return r -> r.grid().centerInPart(r.i(), r.j(), r.k(), c).distanceSquared(point);
    }

    /** The centre of the largest grid's cube, in part space. */
    public Vector3f middle() {
        Grid main = grids.get(0);
        // Picks the largest volume(), with the earliest grid winning ties, and maps its cube
        // centre from cube space into part space.
        for (Grid g : grids) if (g.volume() > main.volume()) main = g;
        Vector3f c = new Vector3f(main.cube.min()).add(main.cube.max()).mul(0.5F);
        return main.cube.cubeToPart().transformPosition(c);
    }

    /**
     * A cell touches solid tissue when a face neighbour in its own grid is solid, or when any cell
     * linked to it across grids is solid.
     */
    private boolean touchesSolid(Removed r) {
        Grid g = r.grid();
        for (int[] ax : AXES) {
            if (g.isSolid(r.i() + (ax[0] == 0 ? ax[1] : 0), r.j() + (ax[0] == 1 ? ax[1] : 0),
                    r.k() + (ax[0] == 2 ? ax[1] : 0))) return true;
        }
        // Cells linked across grids count as neighbours too.
        int[] other = links()[gid(r)];
        if (other != null)
            for (int o : other) if (solidAt(o)) return true;
        return false;
    }

    /** Every cell of the top-level grids. */
    public int totalCount() {
        int n = 0;
        // Fine tiles add nothing, since they cover cells their parents already count.
        for (Grid gr : grids) n += gr.parent != null ? 0 : gr.nx * gr.ny * gr.nz;
        return n;
    }

    /** Solid cells of the top-level grids, less the coarse cells that the fine tiles' losses add up to. */
    public int solidCount() {
        int n = 0;
        float lost = 0;
        for (Grid g : grids) {
            // Each tile's losses become coarse cells by dividing by fineCube(). The sum stays a
            // float and is rounded once, so two tiles that each lost half a block count as one
            // cell.
            if (g.parent != null) { lost += (float) g.lost / g.fineCube(); continue; }
            n += g.nx * g.ny * g.nz - g.removed;
        }
        return lost == 0 ? n : n - Math.round(lost);
    }

    /**
     * Carve along a ray (part space); returns what was removed so the caller can spawn physics for it.
     */
    public List<Removed> carve(Vector3f o, Vector3f d, Vector3f point, Tool tool, float damage, float force,
                               boolean big, int seed) {
        // Resets the per-hit counters and takes the grain from the tool. tilesLeft is not touched
        // here.
        tilesAdded = 0;
        fineDebt = 0;
        grain = woundGrain(tool);
        try {
            return carveHit(o, d, point, tool, damage, force, big, seed);
        } finally {
            // Runs even when carveHit throws, leaving vox, fining, grain and hole at their values
            // outside a carve.
            vox = 0.0625F; fining = false; grain = 1; hole = null;
        }
    }

    /** Index of the first visit whose cell can be carved, or -1. */
    private static int firstCarvable(List<Visit> visits) {
        for (int n = 0; n < visits.size(); n++) {
            Visit v = visits.get(n);
            // Returns the first carvable visit in list order, not the nearest by t.
            if (v.grid().carvable(v.i(), v.j(), v.k())) return n;
        }
        return -1;
    }
}
