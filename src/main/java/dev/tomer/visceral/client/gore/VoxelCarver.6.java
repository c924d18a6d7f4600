/*
 * Keeps voxel grids over a body part's cubes, removes cells along a hit, and meshes what is left
 * into coloured quads. A ray is moved into each grid's cube space, walked cell by cell, and the
 * visits from all grids are merged in order of distance. Removal goes through remove, which spends
 * the shared budget and fineDebt fields, so the budgeted carve must set the budget before any
 * removal and put it back afterwards. Meshing runs greedy on every grid with a Look that packs
 * each face's colour and skin flag into a long key, and equal keys merge into one quad.
 */
package dev.tomer.visceral.client.gore;

import dev.tomer.visceral.client.skeleton.CubeGeo;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;
import org.joml.Vector3f;

/**
 * Voxel grids over a body part's cubes: carving cells away along a hit and
 * meshing what remains into quads.
 */
public final class VoxelCarver {
    public enum Tool { BULLET, ARROW, BLADE, CHOP, BLUNT, BLAST, OTHER, ACID, SLICE, HACK, BRUISE, STAB }

    /**
     * One cell named by its grid and indices; also used for surface picks and nearest-cell
     * results, not only removed cells.
     */
    public record Removed(Grid grid, int i, int j, int k) {}

    /**
     * t is the distance along the grid's normalized cube-space direction at which the ray enters
     * the cell.
     */
    record Visit(Grid grid, int i, int j, int k, float t) {}

    public record Quad(Vector3f[] corners, float[] u, float[] v, Vector3f normal, boolean skin, int color) {}

    public final List<Grid> grids = new ArrayList<>();
    /**
     * Fraction of a budget unit already used by fine-cell removals, kept between removals until it
     * reaches one.
     */
    private float fineDebt;

    /**
     * Per-cell colour that mesh multiplies into each face colour, channel by channel.
     */
    public interface Tint {
        int at(Grid grid, int i, int j, int k);
    }

    interface Solid {
        boolean at(int i, int j, int k);
    }

    /** Packed look of a visible face; {@code 0} means no face. */
    interface Look {
        /**
         * Faces whose keys are equal are merged, so the key must hold everything that makes two
         * faces look different.
         */
        long at(int i, int j, int k, int axis, int sign, boolean outside, @Nullable CubeGeo.Face source);
    }

    /**
     * Fixed mixes computed once at class load; look uses the two scorch tones for heat levels 1
     * and 2 on skin faces, and ROT_SKIN for first-stage rot on skin.
     */
    static final int SCORCH_LIGHT = mixRgb(16777215, 3875350, 0.42F);
    static final int SCORCH_DARK = mixRgb(16777215, 3875350, 0.74F);
    static final int ROT_SKIN = mixRgb(16777215, 6970648, 0.38F);

    /**
     * Collects every solid depth-0 cell of the non-cloth grids and picks random ones, returning
     * their centres in part space; the same seed on the same grids gives the same picks, and one
     * cell may be picked twice.
     */
    private List<Vector3f> pickRotSeeds(int seed) {
        List<Removed> surface = new ArrayList<>();
        for (Grid g : grids) {
            if (g.cloth) {
                continue;
            }
            for (int i = 0; i < g.nx; i++) {
                for (int j = 0; j < g.ny; j++) {
                    for (int k = 0; k < g.nz; k++) {
                        if (g.depth(i, j, k) == 0 && g.isSolid(i, j, k)) {
                            surface.add(new Removed(g, i, j, k));
                        }
                    }
                }
            }
        }
        List<Vector3f> out = new ArrayList<>();
        if (surface.isEmpty()) {
            return out;
        }
        Random rnd = new Random(seed);
        // Roughly one seed per 90 surface cells, between 1 and 6.
        int count = Math.max(1, Math.min(6, surface.size() / 90));
        for (int n = 0; n < count; n++) {
            Removed r = surface.get(rnd.nextInt(surface.size()));
            out.add(r.grid().centerInPart(r.i(), r.j(), r.k(), new Vector3f()));
        }
        return out;
    }

    /** Marks the solid cells bordering removed ones as rotten walls, unless already charred. */
    public static void rotWalls(List<Removed> gone) {
        for (Removed r : gone) {
            Grid g = r.grid();
            // Each AXES entry moves one step along one axis, so this visits the six face
            // neighbours of the removed cell.
            for (int[] ax : AXES) {
                int i = r.i() + (ax[0] == 0 ? ax[1] : 0);
                int j = r.j() + (ax[0] == 1 ? ax[1] : 0);
                int k = r.k() + (ax[0] == 2 ? ax[1] : 0);
                if (g.isSolid(i, j, k)) {
                    // Row-major index with k varying fastest, the same layout look and charEdge
                    // use; it is only computed once isSolid has passed.
                    int idx = (i * g.ny + j) * g.nz + k;
                    // Charred code 3 is drawn as rotten flesh by look, so cells already marked
                    // acid, rotten or burnt keep their code.
                    if (g.charred[idx] == 0) {
                        g.charred[idx] = 3;
                    }
                }
            }
        }
    }

    /**
     * Integer.MAX_VALUE means no limit; only the budgeted carve lowers it while it runs.
     */
    private int budget = Integer.MAX_VALUE;

    /**
     * A negative maxRemove is treated as zero, so remove refuses every cell; the finally block
     * restores the unlimited budget even if carving throws.
     */
    public List<Removed> carve(Vector3f o, Vector3f d, Vector3f point, Tool tool, float damage, float force,
            boolean big, int seed, int maxRemove) {
        budget = Math.max(0, maxRemove);
        try {
            return carve(o, d, point, tool, damage, force, big, seed);
        } finally {
            budget = Integer.MAX_VALUE;
        }
    }

    /**
     * Returns true only when the cell was cleared and recorded; a spent budget, or split reporting
     * true for the cell, leaves the cell in place here.
     */
    private boolean remove(Grid g, int i, int j, int k, List<Removed> out) {
        if (budget <= 0) {
            return false;
        }
        if (g.split(i, j, k)) {
            return false;
        }
        if (g.clear(i, j, k)) {
            // Fine cells only spend a whole unit of budget once a coarse cell's worth is gone.
            if (g.parent != null) {
                // For example, if fineCube() returns 8, eight fine removals spend one unit. The
                // budget check comes first, so a fine removal can still go ahead when one unit is
                // left.
                fineDebt += 1.0F / g.fineCube();
                if (fineDebt >= 1.0F) {
                    fineDebt -= 1.0F;
                    budget--;
                }
            } else {
                budget--;
            }
            out.add(new Removed(g, i, j, k));
            return true;
        }
        return false;
    }

    @Nullable
    Removed nearestSolid(Vector3f p, float maxDist) {
        Removed best = null;
        float bestD = maxDist * maxDist;
        Vector3f c = new Vector3f();
        for (Grid g : grids) {
            for (int i = 0; i < g.nx; i++) {
                for (int j = 0; j < g.ny; j++) {
                    for (int k = 0; k < g.nz; k++) {
                        if (g.carvable(i, j, k)) {
                            float dist = g.centerInPart(i, j, k, c).distanceSquared(p);
                            if (dist < bestD) {
                                bestD = dist;
                                best = new Removed(g, i, j, k);
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * The direction is normalized after the transform, so every grid measures t in its own cube
     * units. The sort is stable, so visits with equal t keep the grid order.
     */
    List<Visit> trace(Vector3f o, Vector3f d) {
        List<Visit> out = new ArrayList<>();
        for (Grid g : grids) {
            Vector3f oc = g.partToCube.transformPosition(o, new Vector3f());
            Vector3f dc = g.partToCube.transformDirection(d, new Vector3f()).normalize();
            traceGrid(g, oc, dc, out);
        }
        out.sort(Comparator.comparingDouble(Visit::t));
        return out;
    }

    /** Slab test against the cube, then a voxel walk through the cells the ray crosses. */
    private static void traceGrid(Grid g, Vector3f o, Vector3f d, List<Visit> out) {
        Vector3f min = g.cube.min();
        Vector3f max = g.cube.max();
        // Equal to -Float.MAX_VALUE, so the first non-parallel axis always replaces it.
        float tEnter = -3.4028235E38F;
        float tExit = Float.MAX_VALUE;
        for (int a = 0; a < 3; a++) {
            float oa = o.get(a);
            float da = d.get(a);
            // A ray parallel to this slab can only hit when its origin already lies between the
            // slab's faces.
            if (Math.abs(da) < 1e-07F) {
                if (oa < min.get(a) || oa > max.get(a)) {
                    return;
                }
            } else {
                float t1 = (min.get(a) - oa) / da;
                float t2 = (max.get(a) - oa) / da;
                tEnter = Math.max(tEnter, Math.min(t1, t2));
                tExit = Math.min(tExit, Math.max(t1, t2));
            }
        }
        // The ray misses when it leaves one slab before entering another, or when the cube lies
        // wholly behind the origin. Starting at max(tEnter, 0) makes a ray that begins inside the
        // cube start at its origin.
        if (!(tEnter > tExit) && !(tExit < 0.0F)) {
            float t = Math.max(tEnter, 0.0F);
            int[] n = {g.nx, g.ny, g.nz};
            int[] idx = new int[3];
            int[] step = new int[3];
            float[] tMax = new float[3];
            float[] tDelta = new float[3];
            for (int a = 0; a < 3; a++) {
                float cellA = g.cell.get(a);
                // The small nudge past the entry point puts a point lying on a face into the cell
                // behind it, and the clamp guards against rounding just outside the grid.
                float p = o.get(a) + d.get(a) * (t + 1e-05F);
                idx[a] = Math.max(0, Math.min(n[a] - 1, (int) Math.floor((p - min.get(a)) / cellA)));
                float da = d.get(a);
                if (Math.abs(da) < 1e-07F) {
                    step[a] = 0;
                    tMax[a] = Float.MAX_VALUE;
                    tDelta[a] = Float.MAX_VALUE;
                } else {
                    step[a] = da > 0.0F ? 1 : -1;
                    // Next cell wall in the step direction: with min 0, cell size 0.25, index 1
                    // and a positive direction, the wall is at 0.5.
                    float boundary = min.get(a) + (idx[a] + (da > 0.0F ? 1 : 0)) * cellA;
                    tMax[a] = (boundary - o.get(a)) / da;
                    tDelta[a] = cellA / Math.abs(da);
                }
            }
            // A straight walk crosses at most nx + ny + nz cells, so this cap ends the loop even
            // if float error stops the walk from reaching an exit.
            int guard = g.nx + g.ny + g.nz + 3;
            while (guard-- > 0) {
                out.add(new Visit(g, idx[0], idx[1], idx[2], t));
                // Picks the axis whose wall is nearest; on a tie the later axis wins, e.g. equal x
                // and y walls ahead of z step along y.
                int a = tMax[0] < tMax[1] ? tMax[0] < tMax[2] ? 0 : 2 : tMax[1] < tMax[2] ? 1 : 2;
                // The next wall lies past the exit, so the current cell was the last one inside
                // the cube.
                if (tMax[a] > tExit) {
                    return;
                }
                t = tMax[a];
                idx[a] += step[a];
                if (idx[a] < 0 || idx[a] >= n[a]) {
                    return;
                }
                tMax[a] += tDelta[a];
            }
            return;
        }
    }

    /** The six face directions as {axis, sign}. */
    private static final int[][] AXES = {{0, -1}, {0, 1}, {1, -1}, {1, 1}, {2, -1}, {2, 1}};
    public static final int BONE = 15130315;
    public static final int GOLEM_INSIDE = 6051923;
    public static final int SLIME_INSIDE = 6273099;
    public static final int MAGMA_INSIDE = 14705179;
    public static final int IRON_FORM_INSIDE = 9342092;
    public static final int DIAMOND_FORM_INSIDE = 3133384;
    public static final int STONE_FORM_INSIDE = 7368816;
    public static final int SAND_FORM_INSIDE = 14075796;

    /**
     * The values compared are those of the GOLEM, SLIME, MAGMA, IRON_FORM, DIAMOND_FORM,
     * STONE_FORM and SAND_FORM inside constants; look uses this so that, when not layered, inner
     * faces of these bodies do not count as skin.
     */
    static boolean showsInside(int flesh) {
        return flesh == 6051923 || flesh == 6273099 || flesh == 14705179 || flesh == 9342092 || flesh == 3133384
                || flesh == 7368816 || flesh == 14075796;
    }

    static final int[] DIAMOND_PALETTE = {1334867, 1143418, 1872282, 1747623, 965309, 1426118, 4976102};
    static final int[] STONE_PALETTE = {9408399, 8355711, 7631988, 6842472, 6381921};
    static final int[] IRON_PALETTE = {4868682, 5395026, 6184542, 7500402, 8553090, 11053224};
    private static final int[] SAND_PALETTE = {15197371, 14340003, 14932912, 14009494, 13744778, 12888698, 15723467};
    private static final int VINE = 5208620;
    public static final int BRAIN = 14257301;
    public static final int CHARRED = 3875350;
    public static final int ACID_BURN = 6187806;
    static final int EMBER = 12732442;
    static final int EMBER_DIM = 9055762;
    /**
     * Same bit as the 0x1000000 that look sets on ash and bone colours and that the tint mix
     * keeps.
     */
    public static final int BONE_FLAG = 16777216;
    public static final int WOUND_DEEP = 4852491;
    static final int NEW_FLESH = 16747660;
    static final int NEW_FLESH_DARK = 15691888;
    static final int SCAR = 15444136;
    static final int SCAR_FAINT = 16241876;
    @Nullable
    private int[][] links;
    @Nullable
    private int[] offsets;
    @Nullable
    private int[] madeOf;
    public static final int STAYS = -1;
    public static final int CARVED_AWAY = -2;
    public static final int NOT_HERE = -3;
    public static final int MIN_DANGLING = 4;
    private static final int MAX_BRIDGE_VOXELS = 6000;

    /** Per-voxel colour for the golem-form insides, picked by hashing the cell. */
    public static int formVoxel(int flesh, int i, int j, int k, int gi) {
        int v = i * 92837111 ^ j * 689287499 ^ k * 283923481 ^ gi * 2654435;
        // The compared values equal DIAMOND_FORM_INSIDE, STONE_FORM_INSIDE and IRON_FORM_INSIDE;
        // any other flesh uses the sand palette.
        int[] palette = flesh == 3133384 ? DIAMOND_PALETTE
                : flesh == 7368816 ? STONE_PALETTE : flesh == 9342092 ? IRON_PALETTE : SAND_PALETTE;
        // The unsigned shift makes the value non-negative, so pick is in 0 to 31.
        int pick = Math.floorMod(v >>> 4, 32);
        if (flesh != 3133384 && flesh != 9342092) {
            return palette[pick % palette.length];
        }
        // Diamond and iron keep their last palette entry as a rare highlight.
        return pick == 0 ? palette[palette.length - 1] : palette[pick % (palette.length - 1)];
    }

    /**
     * Sand is left out; in look a hard inside shows no wound stain.
     */
    public static boolean hardInside(int flesh) {
        return flesh == 9342092 || flesh == 3133384 || flesh == 7368816;
    }

    static int magmaVoxel(int i, int j, int k, int gi) {
        int v = i * 92837111 ^ j * 689287499 ^ k * 283923481 ^ gi * 2654435;
        // Picks 0 to 2 choose the first colour, 3 the second, 4 to 6 the third, and 7 to 12 the
        // last, which equals MAGMA_INSIDE.
        int pick = Math.floorMod(v >>> 4, 13);
        return pick <= 2 ? 2759188 : pick == 3 ? 4858902 : pick <= 6 ? 15899182 : 14705179;
    }

    static int charVoxel(int i, int j, int k, int gi, boolean edge) {
        int h = i * 73856093 ^ j * 19349663 ^ k * 83492791 ^ gi * 2654435;
        // pick is in 0 to 15. On an edge, 0 gives the EMBER value and 1 or 2 give EMBER_DIM.
        // Otherwise 13 to 15 pick a second base instead of CHARRED, and the shade factor runs from
        // 0.72 to 1.14, e.g. pick 5 gives 1.02.
        int pick = Math.floorMod(h >>> 5, 16);
        if (edge && pick < 3) {
            return pick == 0 ? 12732442 : 9055762;
        }
        return shade(pick >= 13 ? 1971216 : 3875350, 0.72F + (pick & 7) * 0.06F);
    }

    /** Whether a charred cell touches solid flesh that is not charred. */
    private static boolean charEdge(Grid g, int i, int j, int k) {
        int[][] around = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (int[] d : around) {
            int a = i + d[0];
            int b = j + d[1];
            int c = k + d[2];
            // The index is built only after isSolid passes for the neighbour.
            if (g.isSolid(a, b, c) && g.charred[(a * g.ny + b) * g.nz + c] == 0) {
                return true;
            }
        }
        return false;
    }

    /** Organ id at a cell, read from the root grid; {@code 0} when there is none or a theme is active. */
    static int organAt(Grid g, int idx) {
        if (g.parent != null) {
            // Climbs through the parents until it reaches the root grid, which holds the organ
            // table.
            return organAt(g.parent, g.parentIndex(idx));
        }
        return g.organs != null && GoreMaterials.theme() == null ? g.organs[idx] & 0xff : 0;
    }

    public List<Quad> mesh(boolean layered, boolean head, int flesh) {
        return mesh(layered, head, flesh, null);
    }

    /**
     * Each grid is meshed over its full index range in part space; gIndex is an effectively final
     * copy of the loop index that the lambda needs.
     */
    public List<Quad> mesh(boolean layered, boolean head, int flesh, @Nullable Tint tint) {
        List<Quad> out = new ArrayList<>();
        for (int gi = 0; gi < grids.size(); gi++) {
            Grid g = grids.get(gi);
            int gIndex = gi;
            greedy(g, new int[]{0, 0, 0}, new int[]{g.nx - 1, g.ny - 1, g.nz - 1}, drawn(g, g::isSolid),
                    (i, j, k, axis, sign, outside, source) -> {
                long l = look(g, gIndex, i, j, k, outside, source, layered, head, flesh);
                if (tint == null) {
                    return l;
                }
                // Multiply the RGB by the tint, keeping the bone flag bit.
                int c = (int) (l >>> 2 & 0x3ffffffL);
                int t = tint.at(g, i, j, k);
                // Each channel is multiplied and divided by 255, e.g. a channel of 200 with tint
                // 128 becomes 100.
                int mixed = (c >> 16 & 0xff) * (t >> 16 & 0xff) / 255 << 16
                        | (c >> 8 & 0xff) * (t >> 8 & 0xff) / 255 << 8 | (c & 0xff) * (t & 0xff) / 255 | c & 0x1000000;
                // Keeps the face and skin bits and puts the tinted colour back above them.
                return l & 3L | (long) (mixed & 0x3ffffff) << 2;
            }, true, out);
        }
        return out;
    }

    private static long look(Grid g, int gi, int i, int j, int k, boolean outside, @Nullable CubeGeo.Face source,
            boolean layered, boolean head, int flesh) {
        // Passes cloth as false; the grid's own cloth flag is still ORed in by the full overload.
        return look(g, gi, i, j, k, outside, source, layered, head, flesh, false);
    }

    /**
     * Packs a face's look: bit 0 marks a face, bit 1 skin, and the bits from 2 up
     * hold the colour with the bone flag.
     */
    private static long look(Grid g, int gi, int i, int j, int k, boolean outside, @Nullable CubeGeo.Face source,
            boolean layered, boolean head, int flesh, boolean cloth) {
        cloth |= g.cloth;
        // A face is skin only if it came from a cube face and is outside, cloth, or unlayered
        // flesh that does not show an inside.
        boolean skin = source != null && (outside || cloth || !layered && !showsInside(flesh));
        // Index in this grid; the layer arrays read below (ash, bone, wound, heat, charred, rot,
        // scars) use it, while materials use the coarse indices.
        int idx = (i * g.ny + j) * g.nz + k;
        // Materials are read at the coarse cell of a fine grid's parent.
        Grid mg = g;
        int mi = i;
        int mj = j;
        int mk = k;
        int mgi = gi;
        if (g.parent != null) {
            mg = g.parent;
            // For example, with f = 4 and ox = 2, fine i = 9 maps to coarse mi = 2 + 9 / 4 = 4.
            mi = g.ox + i / g.f;
            mj = g.oy + j / g.f;
            mk = g.oz + k / g.f;
            mgi = g.parentSlot;
        }
        int midx = (mi * mg.ny + mj) * mg.nz + mk;
        int color;
        // The checks below go in priority order: ash, bone, scar, heat, rot, deep wound, then the
        // default stains and materials; ash and bone carry the bone flag and are never skin.
        if (g.ash != null && g.ash[idx] != 0) {
            color = g.ash[idx] & 0xffffff | 0x1000000;
            skin = false;
        } else if (g.bone[idx] != 0) {
            int h = mi * 73856093 ^ mj * 19349663 ^ mk * 83492791 ^ mgi * 2654435;
            // The hash byte gives a soot factor from 0.72 to 1.02, fixed per coarse cell so
            // neighbouring fine cells match.
            float soot = 0.72F + (h >>> 8 & 0xff) / 255.0F * 0.3F;
            color = (g.bone[idx] == 2 ? 1971730 : shade(boneTone(mg), soot)) | 0x1000000;
            skin = false;
        } else if (outside && layered && !cloth && GoreMaterials.theme() == null && scarStage(g.scarAt(idx)) > 0) {
            int stage = scarStage(g.scarAt(idx));
            if (stage == 3) {
                // Stage 3 is a checkerboard by coarse cell parity and is no longer skin; stages 2
                // and 1 stay skin with the SCAR and SCAR_FAINT values.
                color = (mi + mj + mk & 1) == 0 ? 16747660 : 15691888;
                skin = false;
            } else {
                color = stage == 2 ? 15444136 : 16241876;
            }
        } else if (g.heat != null && level(g.heat[idx] & 0xff) > 0) {
            int lv = level(g.heat[idx] & 0xff);
            // Heat levels 1 and 2 scorch skin, or shade the material of a cell whose charred code
            // is not 1; level 3 and up, or a code-1 cell, draws char, and only level 3 and up can
            // glow at edges.
            if (lv < 3 && (skin || g.charred[idx] != 1)) {
                if (skin) {
                    color = lv == 2 ? SCORCH_DARK : SCORCH_LIGHT;
                } else {
                    color = shade(material(mg, mi, mj, mk, mgi, head, flesh, layered), lv == 2 ? 0.5F : 0.72F);
                }
            } else {
                color = charVoxel(mi, mj, mk, mgi, lv >= 3 && charEdge(g, i, j, k));
                skin = false;
            }
        } else if (skin && !cloth && g.rot != null && g.rot[idx] != 0) {
            if (g.rot[idx] >= 2) {
                color = rottenVoxel(mi, mj, mk, mgi, false);
                skin = false;
            } else {
                color = ROT_SKIN;
            }
        } else if (g.wound[idx] >= 4) {
            int jitter = mi * 31 + mj * 17 + mk * 7 & 7;
            // Wound codes 4 to 6 are marks: 5 is a crack, 6 a rim and 4 a plain mark, with
            // separate colours for layered and unlayered skin.
            boolean crack = g.wound[idx] == 5;
            boolean rim = g.wound[idx] == 6;
            if (skin) {
                color = crack ? layered ? 3942958 : 4868682
                        : layered ? rim ? 12886712 : 9069704 : rim ? 13816530 : 10921638;
            } else {
                color = crack ? 2759198 : shade(6040126, 0.85F + jitter * 0.04F);
            }
        } else {
            // Unlayered non-cloth parts and hard insides carry no stain.
            int raw = !layered && !cloth || hardInside(flesh) ? 0 : (int) g.wound[idx];
            boolean blood = Blood.shown();
            // With no theme and blood shown, the raw wound code is the stain; otherwise only code
            // 3 on a layered part survives, and then only if blood is shown or the part is not
            // cloth.
            int stain = GoreMaterials.theme() == null && blood ? raw : layered && raw == 3 && (blood || !cloth) ? 3 : 0;
            // Skin faces use one colour for stain 2 or for stain 3 on cloth, another for stain 1,
            // and the base value otherwise. Non-skin faces check the charred codes first (2 acid,
            // 3 rot, others char), then a deep-wound colour for stain 3 below depth 1 outside the
            // head and away from organs.
            color = skin ? stain != 2 && (!cloth || stain != 3) ? stain == 1 ? 13660272 : 16777215 : 11022898
                    : g.charred[idx] == 2 ? shade(6187806, 0.85F + (mi * 13 + mj * 7 + mk * 3 & 7) * 0.04F)
                    : g.charred[idx] == 3 ? rottenVoxel(mi, mj, mk, mgi, true)
                    : g.charred[idx] != 0 ? charVoxel(mi, mj, mk, mgi, charEdge(g, i, j, k))
                    : stain == 3 && !head && mg.depth(mi, mj, mk) > 1 && organAt(mg, midx) == 0
                    ? shade(GoreMaterials.theme() != null
                    ? shade(GoreMaterials.pulp(flesh, mi, mj, mk, mgi, false), 0.8F) : 4852491,
                    0.9F + (mi * 31 + mj * 17 + mk * 7 & 7) * 0.03F)
                    : material(mg, mi, mj, mk, mgi, head, flesh, layered);
        }
        // Bit 0 is always set, so a drawn face never yields the zero key that means no face.
        return 1L | (skin ? 2L : 0L) | (long) (color & 0x3ffffff) << 2;
    }

    /**
     * Greedy meshing: per face direction and layer, merges equal-looking exposed
     * faces into rectangles and emits one quad per rectangle.
     */
    static void greedy(Grid g, int[] lo, int[] hi, Solid solid, Look look, boolean partSpace, List<Quad> out) {
        Vector3f mn = new Vector3f();
        Vector3f mx = new Vector3f();
        Vector3f end = new Vector3f();
        int[] c = new int[3];
        for (int[] ax : AXES) {
            int axis = ax[0];
            int sign = ax[1];
            // The two axes across the face, taken in cyclic order after the face's axis.
            int a1 = (axis + 1) % 3;
            int a2 = (axis + 2) % 3;
            int n1 = hi[a1] - lo[a1] + 1;
            int n2 = hi[a2] - lo[a2] + 1;
            if (n1 > 0 && n2 > 0) {
                CubeGeo.Face source = findFace(g.cube, axis, sign);
                // Reused for every layer of this direction; every entry is rewritten before it is
                // read.
                long[] keys = new long[n1 * n2];
                for (int layer = lo[axis]; layer <= hi[axis]; layer++) {
                    boolean any = false;
                    for (int u = 0; u < n1; u++) {
                        for (int v = 0; v < n2; v++) {
                            c[axis] = layer;
                            c[a1] = lo[a1] + u;
                            c[a2] = lo[a2] + v;
                            long key = 0L;
                            // A face exists where a solid cell borders a non-solid one in the sign
                            // direction; the neighbour may lie outside lo to hi, and offCube on it
                            // decides whether the face counts as outside.
                            if (solid.at(c[0], c[1], c[2])) {
                                int ni = c[0] + (axis == 0 ? sign : 0);
                                int nj = c[1] + (axis == 1 ? sign : 0);
                                int nk = c[2] + (axis == 2 ? sign : 0);
                                if (!solid.at(ni, nj, nk)) {
                                    key = look.at(c[0], c[1], c[2], axis, sign, g.offCube(ni, nj, nk), source);
                                    any = true;
                                }
                            }
                            keys[u * n2 + v] = key;
                        }
                    }
                    // Layers with no exposed face skip the merge pass.
                    if (any) {
                        for (int u = 0; u < n1; u++) {
                            for (int v = 0; v < n2; v++) {
                                long key = keys[u * n2 + v];
                                if (key != 0L) {
                                    int h;
                                    // First grows the rectangle along v while keys match.
                                    for (h = 1; v + h < n2 && keys[u * n2 + v + h] == key; h++) {}
                                    int w = 1;
                                    widen:
                                    while (u + w < n1) {
                                        for (int t = 0; t < h; t++) {
                                            if (keys[(u + w) * n2 + v + t] != key) {
                                                break widen;
                                            }
                                        }
                                        w++;
                                    }
                                    // Clears the merged keys so that none of these faces is
                                    // emitted again.
                                    for (int a = 0; a < w; a++) {
                                        for (int b = 0; b < h; b++) {
                                            keys[(u + a) * n2 + v + b] = 0L;
                                        }
                                    }
                                    c[axis] = layer;
                                    c[a1] = lo[a1] + u;
                                    c[a2] = lo[a2] + v;
                                    // mn is the min corner of the first cell and mx the max corner
                                    // of the last, so the quad spans the whole rectangle.
                                    g.cellMin(c[0], c[1], c[2], mn);
                                    c[a1] = lo[a1] + u + w - 1;
                                    c[a2] = lo[a2] + v + h - 1;
                                    g.cellMin(c[0], c[1], c[2], end);
                                    mx.set(end).add(g.cell);
                                    boolean skin = (key & 2L) != 0L;
                                    int color = (int) (key >>> 2 & 0x3ffffffL);
                                    out.add(face(g, mn, mx, axis, sign, source, skin, color, partSpace));
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
