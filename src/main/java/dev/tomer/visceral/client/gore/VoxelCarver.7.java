/*
 * Holds one voxel grid per cube and carves it: removeWhere, shell, skinOnly and coverOver scan
 * every grid's cells and clear those picked by a predicate or by a body carver, and removeWhere
 * hands the cleared cells back as Removed records. cluster, pieces and chips group such records
 * per grid, into bounding-box chunks or face-connected pieces, and grow the grouping block until
 * the count fits a limit. pieceMesh turns one piece into quads through greedy, and colors each
 * face from a packed value built by material, boneTone and charVoxel. Every per-cell array is
 * indexed as (i*ny+j)*nz+k. Refined grids map back to their coarse parent through ox/oy/oz and f.
 */
package dev.tomer.visceral.client.gore;

import dev.tomer.visceral.client.skeleton.CubeGeo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;
import org.joml.Vector3f;

/**
 * A creature's flesh as a set of voxel {@link Grid grids}, one per {@link CubeGeo cube}, that can be
 * carved, broken into pieces and meshed.
 */
public final class VoxelCarver {

    /** One removed cell: the grid it was in and its cell coordinates. */
    public record Removed(Grid grid, int i, int j, int k) {}

    /** One exposed face: four corners, per-corner UVs (filled for skin faces), the face's normal,
     *  whether it's skin, and its color. */
    public record Quad(Vector3f[] corners, float[] u, float[] v, Vector3f normal, boolean skin, int color) {}

    /**
     * Includes refined child grids, the ones with a non-null parent, which under skips and
     * Piece.weight scales. skinOnly selects entries by position, so cubes[n] refers to
     * grids.get(n).
     */
    public final List<Grid> grids = new ArrayList<>();

    /**
     * Six face-neighbor steps written as {axis, delta}: axis 0, 1 or 2 moves i, j or k, and delta
     * is −1 or +1. components uses them to walk face-connected cells.
     */
    private static final int[][] AXES = {{0, -1}, {0, 1}, {1, -1}, {1, 1}, {2, -1}, {2, 1}};

    /** One cell's color (0xRRGGBB). {@code layered} = anatomical interior (flesh/bone/organ
     *  palette); unlayered meshes use the flesh color or its special material. Every tone gets a
     *  small hashed jitter so neighboring cells don't look flat. */
    private static int material(Grid g, int i, int j, int k, int gi, boolean head, int flesh, boolean layered) {
        // Depth 0 is the surface layer, and larger depths lie further inside. The layered branches
        // below choose their tones from it.
        int d = g.depth(i, j, k);
        int base;
        if (!layered) {
            base = flesh;
            // These flesh values are compared exactly, so any other flesh value falls through to
            // the plain flesh tone.
            if (flesh == 14705179) base = magmaVoxel(i, j, k, gi);
            else if (flesh == 3133384 || flesh == 7368816
                    || flesh == 14075796 || flesh == 9342092) base = formVoxel(flesh, i, j, k, gi);
            else if (flesh == 6051923) {
                // Hashes the cell coordinates together with the grid index, so the speckle pattern
                // differs from grid to grid.
                int h = i * 92837111 ^ j * 689287499 ^ k * 283923481 ^ gi * 2654435;
                // h >>> 4 is never negative, so rm lies in 0..10: two of the eleven buckets take
                // the first tone, one takes the second, and the other eight keep flesh.
                int rm = Math.floorMod(h >>> 4, 11);
                base = rm <= 1 ? 0x4F7A2C : rm == 2 ? 0x8A8580 : flesh;
            }
        } else if (GoreMaterials.theme() != null) {
            // A theme paints its own interior palette.
            boolean core = !head && g.maxDepth() >= 1 && d == g.maxDepth();
            int h = i * 73856093 ^ j * 19349663 ^ k * 83492791 ^ gi * 2654435;
            // Theme colors get a narrower jitter of 0.94 to 1.04. They return directly, so they
            // skip the wider jitter at the end.
            return shade(GoreMaterials.pulp(flesh, i, j, k, gi, core),
                    0.94F + ((h >>> 8) & 0xFF) / 255f * 0.10F);
        } else if (head && !g.secondary) { // head interior
            // Head grids that are not secondary: depth 2 or more with a nonzero organKind
            // delegates to Organs.headInside. Otherwise depth 0 is flesh, depth 1 is bone, and
            // anything deeper gets a fixed tone.
            if (d >= 2 && g.organKind != 0) return Organs.headInside(i, j, k, g.organKind);
            base = d == 0 ? flesh : d == 1 ? boneOf(g, flesh) : 0xD98C95;
        } else {
            // Any nonzero organ code at this flat index beats bone and tissue, and it returns
            // without the shared jitter.
            if (!head && organAt(g, (i * g.ny + j) * g.nz + k) != 0) {
                return Organs.color(organAt(g, (i * g.ny + j) * g.nz + k), g.organKind == 2, g.boneColor);
            }
            if (!head && g.inCore(i, j, k)) base = boneOf(g, flesh);             // bone in the core
            else base = d == 0 ? flesh : shade(flesh, 0.78f);                   // surface or darker tissue
        }
        int h = i * 73856093 ^ j * 19349663 ^ k * 83492791 ^ gi * 0x9E3779B1 * 0 + (gi * 2654435 ^ 0) * 0 + 0;
        h = i * 73856093 ^ j * 19349663 ^ k * 83492791 ^ gi * 2654435;
        // (h >>> 8) & 0xFF is in 0..255, so f spans 0.86 to 1.10. For example, 128 gives 0.86 +
        // 0.502 × 0.24 ≈ 0.98. Factors above 1 brighten the tone, and shade clamps each channel.
        float f = 0.86f + ((h >>> 8) & 0xFF) / 255f * 0.24f;
        return shade(base, f);
    }

    /** The grid's bone color when set, otherwise a default ivory. */
    static int boneTone(Grid g) { return g.boneColor >= 0 ? g.boneColor : 0xE6DECB; }

    /** The grid's bone color when set, otherwise a darkened flesh tone. */
    private static int boneOf(Grid g, int flesh) { return g.boneColor >= 0 ? g.boneColor : shade(flesh, 0.62f); }

    /**
     * Scales each 8-bit channel on its own, truncates toward zero and caps at 255. Bits above the
     * low 24 are dropped. Example: shade(0x808080, 0.5f) is 0x404040, while 0xC0 × 2 = 384 caps to
     * 255.
     */
    static int shade(int rgb, float f) {
        int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * f));
        int gr = Math.min(255, (int) (((rgb >> 8) & 0xFF) * f));
        int b = Math.min(255, (int) ((rgb & 0xFF) * f));
        return r << 16 | gr << 8 | b;
    }

    /** One axis-aligned face of the box {@code mn..mx}, optionally mapped into part space. */
    private static Quad face(Grid g, Vector3f mn, Vector3f mx, int axis, int sign,
                             @Nullable CubeGeo.Face source, boolean mapUv, int layer, boolean intoPart) {
        // The face plane sits at the box's min along the axis for the negative side and at its max
        // for the positive side.
        float w = sign < 0 ? mn.get(axis) : mx.get(axis);
        // The other two axes in cyclic order, e.g. axis 1 gives a1 = 2 and a2 = 0.
        int a1 = (axis + 1) % 3, a2 = (axis + 2) % 3;
        // Corners run (min,min), (max,min), (max,max), (min,max) in (a1, a2), a loop around the
        // rectangle. The order is the same for either sign.
        float[][] uv = {{mn.get(a1), mn.get(a2)}, {mx.get(a1), mn.get(a2)}, {mx.get(a1), mx.get(a2)}, {mn.get(a1), mx.get(a2)}};
        Vector3f[] corners = new Vector3f[4];
        float[] us = new float[4], vs = new float[4];
        for (int c = 0; c < 4; c++) {
            Vector3f p = new Vector3f();
            p.setComponent(axis, w);
            p.setComponent(a1, uv[c][0]);
            p.setComponent(a2, uv[c][1]);
            // UVs are sampled at the cube-space point before it is mapped into part space. Without
            // mapping, us and vs stay at zero.
            if (mapUv && source != null) {
                float[] t = source.uvAt(p);
                us[c] = t[0];
                vs[c] = t[1];
            }
            corners[c] = intoPart ? g.cube.cubeToPart().transformPosition(p) : p;
        }
        Vector3f n = new Vector3f(axis == 0 ? sign : 0, axis == 1 ? sign : 0, axis == 2 ? sign : 0);
        // Only the linear part of cubeToPart acts on a direction, and normalize brings the result
        // back to unit length.
        if (intoPart) g.cube.cubeToPart().transformDirection(n).normalize();
        // The skin flag is simply mapUv, and the layer argument goes into the color slot.
        return new Quad(corners, us, vs, n, mapUv, layer);
    }

    /** The source face whose normal best matches an axis direction (null if none near). */
    @Nullable
    public static CubeGeo.Face findFace(CubeGeo cube, int axis, int sign) {
        CubeGeo.Face best = null;
        // A face qualifies only if its normal's component along the signed axis exceeds 0.5. The
        // comparison is strict, so on a tie the first face found wins.
        float bestDot = 0.5f;
        for (CubeGeo.Face f : cube.faces()) {
            // Multiplying by sign makes a −1 request look for normals that point negative.
            float d = f.normal().get(axis) * sign;
            if (d > bestDot) {
                bestDot = d;
                best = f;
            }
        }
        return best;
    }

    /** A rectangular cell block in ONE grid. */
    public record Chunk(Grid grid, int i0, int j0, int k0, int i1, int j1, int k1) {
        public Vector3f min() { return grid.cellMin(i0, j0, k0, new Vector3f()); }

        /**
         * Indices are inclusive, so the far corner is the min corner of the cell one past i1, j1,
         * k1.
         */
        public Vector3f max() { return grid.cellMin(i1 + 1, j1 + 1, k1 + 1, new Vector3f()); }

        /** Which sides lie on the outside of the cube: −i, +i, −j, +j, −k, +k. */
        public boolean[] outer() {
            // For a refined child grid, whether a side is outer is decided by offCube on the cell
            // just beyond the block on that side.
            if (grid.parent != null) {
                return new boolean[]{grid.offCube(i0 - 1, j0, k0), grid.offCube(i1 + 1, j0, k0),
                        grid.offCube(i0, j0 - 1, k0), grid.offCube(i0, j1 + 1, k0),
                        grid.offCube(i0, j0, k0 - 1), grid.offCube(i0, j0, k1 + 1)};
            }
            // For a top-level grid, a side is outer when the block touches that face of the grid.
            return new boolean[]{i0 == 0, i1 == grid.nx - 1, j0 == 0, j1 == grid.ny - 1,
                    k0 == 0, k1 == grid.nz - 1};
        }
    }

    /** Cluster removed cells into bounding boxes of growing block sizes (2..8), returning the
     *  first size yielding ≤ max chunks; otherwise evenly spaced picks of the last size. */
    public static List<Chunk> cluster(List<Removed> voxels, int max) {
        List<Chunk> chunks = new ArrayList<>();
        // An empty input or a max of zero or less gives an empty list.
        if (voxels.isEmpty() || max <= 0) return chunks;
        for (int size = 2; size <= 8; size++) {
            Map<Grid, Map<Long, int[]>> groups = new IdentityHashMap<>();
            for (var r : voxels) {
                // Packs the block coordinates into 20-bit fields. Cell indices come from grid
                // loops and are never negative. Example: size 2 turns cell (5, 3, 7) into block
                // (2, 1, 3).
                long key = (long) (r.i() / size) << 40 | (long) (r.j() / size) << 20 | (r.k() / size);
                int[] box = groups.computeIfAbsent(r.grid(), g -> new LinkedHashMap<>())
                        .computeIfAbsent(key, k -> new int[]{r.i(), r.j(), r.k(), r.i(), r.j(), r.k()});
                box[0] = Math.min(box[0], r.i());
                box[1] = Math.min(box[1], r.j());
                box[2] = Math.min(box[2], r.k());
                box[3] = Math.max(box[3], r.i());
                box[4] = Math.max(box[4], r.j());
                box[5] = Math.max(box[5], r.k());
            }
            // chunks is reused for every size, so after the loop it holds the size-8 result.
            chunks.clear();
            for (var e : groups.entrySet()) {
                for (int[] b : e.getValue().values()) {
                    chunks.add(new Chunk(e.getKey(), b[0], b[1], b[2], b[3], b[4], b[5]));
                }
            }
            if (chunks.size() <= max) return chunks;
        }
        // Every size overflowed: evenly spaced picks across the largest-size chunks.
        List<Chunk> sample = new ArrayList<>();
        // step is at least 1 here because chunks.size() > max. Example: 20 chunks with max 8 gives
        // step 2.5, which picks indices 0, 2, 5, 7, 10, 12, 15 and 17.
        double step = (double) chunks.size() / max;
        for (int n = 0; n < max; n++) sample.add(chunks.get((int) (n * step)));
        return sample;
    }

    /** A set of face-connected removed cells inside ONE grid, with their bounding box. */
    public record Piece(Grid grid, List<int[]> voxels, int i0, int j0, int k0, int i1, int j1, int k1) {
        public Vector3f min() { return grid.cellMin(i0, j0, k0, new Vector3f()); }

        public Vector3f max() { return grid.cellMin(i1 + 1, j1 + 1, k1 + 1, new Vector3f()); }

        /** Weight in coarse cells, so pieces of refined grids compare with unrefined ones. */
        public float weight() { return grid.parent == null ? voxels.size() : (float) voxels.size() / grid.fineCube(); }
    }

    /** Whether a surface point on a given side of a cube is shown. */
    public interface Surface {
        boolean shows(int axis, int sign, Vector3f partPoint);
    }

    /** Removed cells grouped into blocks of growing size (3..12), each block split into
     *  face-connected components; returns the first size yielding ≤ max pieces, otherwise the
     *  max largest pieces of the last size. */
    public static List<Piece> pieces(List<Removed> voxels, int max) {
        List<Piece> out = new ArrayList<>();
        if (voxels.isEmpty() || max <= 0) return out;
        // One block can split into several components, so the piece count can exceed the block
        // count.
        for (int size = 3; size <= 12; size++) {
            out.clear();
            Map<Grid, Map<Long, List<int[]>>> groups = new IdentityHashMap<>();
            for (var r : voxels) {
                long key = (long) (r.i() / size) << 40 | (long) (r.j() / size) << 20 | (r.k() / size);
                groups.computeIfAbsent(r.grid(), g -> new LinkedHashMap<>())
                        .computeIfAbsent(key, k -> new ArrayList<>())
                        .add(new int[]{r.i(), r.j(), r.k()});
            }
            for (var e : groups.entrySet()) {
                for (List<int[]> cell : e.getValue().values()) {
                    for (List<int[]> part : components(cell)) out.add(piece(e.getKey(), part));
                }
            }
            if (out.size() <= max) {
                return out;
            }
        }
        // List.sort is stable, so equally sized pieces keep their order. Copying the subList
        // detaches the result from out.
        out.sort((a, b) -> Integer.compare(b.voxels().size(), a.voxels().size()));
        return new ArrayList<>(out.subList(0, max));
    }

    /** Like {@link #pieces}, but any piece that followed the cut is broken up again into
     *  smaller pieces; at most {@code max} are kept, largest first. */
    public static List<Piece> chips(List<Removed> voxels, int max) {
        List<Piece> out = new ArrayList<>();
        // Pieces that follow the cut are split again with no limit, and that call returns at block
        // size 3 because any count fits. The total can therefore exceed max before the trim below.
        for (Piece p : pieces(voxels, max)) {
            if (!followsTheCut(p)) {
                out.add(p);
                continue;
            }
            List<Removed> bits = new ArrayList<>(p.voxels().size());
            for (int[] c : p.voxels()) bits.add(new Removed(p.grid(), c[0], c[1], c[2]));
            out.addAll(pieces(bits, Integer.MAX_VALUE));
        }
        if (out.size() > max) {
            out.sort((a, b) -> Integer.compare(b.voxels().size(), a.voxels().size()));
            // Reached only when out holds more than max pieces, largest kept first.
            return new ArrayList<>(out.subList(0, Math.max(0, max)));
        }
        return out;
    }

    /** A piece at least 5 cells long that is a thin strip, a one-cell-thin slab, or fills less
     *  than 30% of its bounding box. */
    static boolean followsTheCut(Piece p) {
        // After sorting, size[0] is the thinnest extent and size[2] the longest.
        int[] size = {p.i1() - p.i0() + 1, p.j1() - p.j0() + 1, p.k1() - p.k0() + 1};
        java.util.Arrays.sort(size);
        if (size[2] < 5) return false;
        boolean line = size[0] <= 2 && size[1] <= 2;
        // Example: a 6×3×3 box has 54 cells, so 16 cells or fewer (below 16.2) make it sparse.
        return line || size[0] <= 1 || p.voxels().size() < 0.3 * size[0] * size[1] * size[2];
    }

    /**
     * components never yields an empty list, so the sentinel bounds are always replaced.
     */
    private static Piece piece(Grid g, List<int[]> v) {
        int i0 = Integer.MAX_VALUE, j0 = Integer.MAX_VALUE, k0 = Integer.MAX_VALUE;
        int i1 = -1, j1 = -1, k1 = -1;
        for (int[] c : v) {
            i0 = Math.min(i0, c[0]);
            j0 = Math.min(j0, c[1]);
            k0 = Math.min(k0, c[2]);
            i1 = Math.max(i1, c[0]);
            j1 = Math.max(j1, c[1]);
            k1 = Math.max(k1, c[2]);
        }
        return new Piece(g, v, i0, j0, k0, i1, j1, k1);
    }

    /**
     * Uses the same 20-bit packing as the block keys, but on cell coordinates.
     */
    private static long key(int i, int j, int k) { return (long) i << 40 | (long) j << 20 | k; }

    /** Face-connected components in first-seen order, each in breadth-first order. */
    private static List<List<int[]>> components(List<int[]> cells) {
        // Removing a cell from left as soon as it is queued puts it in exactly one component,
        // queued once. The LinkedHashMap gives first-seen start cells.
        Map<Long, int[]> left = new LinkedHashMap<>();
        for (int[] c : cells) left.put(key(c[0], c[1], c[2]), c);
        List<List<int[]>> out = new ArrayList<>();
        while (!left.isEmpty()) {
            int[] start = left.values().iterator().next();
            left.remove(key(start[0], start[1], start[2]));
            List<int[]> comp = new ArrayList<>();
            ArrayDeque<int[]> queue = new ArrayDeque<>();
            queue.add(start);
            while (!queue.isEmpty()) {
                int[] c = queue.poll();
                comp.add(c);
                for (int[] ax : AXES) {
                    int ni = c[0] + (ax[0] == 0 ? ax[1] : 0);
                    int nj = c[1] + (ax[0] == 1 ? ax[1] : 0);
                    int nk = c[2] + (ax[0] == 2 ? ax[1] : 0);
                    int[] n = left.remove(key(ni, nj, nk));
                    if (n != null) queue.add(n);
                }
            }
            out.add(comp);
        }
        return out;
    }

    /** The piece's visible surface as one greedy mesh in cube space. */
    public static List<Quad> pieceMesh(Piece p, boolean layered, boolean head, int flesh) {
        // The solidity test passed to greedy is true only for this piece's cells.
        java.util.Set<Long> in = new java.util.HashSet<>();
        for (int[] c : p.voxels()) in.add(key(c[0], c[1], c[2]));
        Grid g = p.grid();
        List<Quad> out = new ArrayList<>();
        greedy(g, new int[]{p.i0(), p.j0(), p.k0()}, new int[]{p.i1(), p.j1(), p.k1()},
                (i, j, k) -> in.contains(key(i, j, k)),
                // Packed look: bit 0 = solid, bit 1 = skin, bits 2.. = color.
                (i, j, k, axis, sign, outside, source) -> {
                    // idx addresses the piece's own grid, which holds fine cells when the grid is
                    // refined.
                    int idx = (i * g.ny + j) * g.nz + k;
                    // Material tones read the coarse (parent) grid's cells.
                    Grid mg = g.parent != null ? g.parent : g;
                    // Maps a fine index to its parent cell. Example: f = 4, ox = 10, i = 7 gives
                    // 10 + 1 = 11.
                    int mi = g.parent != null ? g.ox + i / g.f : i,
                            mj = g.parent != null ? g.oy + j / g.f : j,
                            mk = g.parent != null ? g.oz + k / g.f : k;
                    // Bone cells never get the skin bit. Code 2 gets a fixed dark tone, and other
                    // codes get the bone tone jittered by 0.72 to 1.02 with bit 24 set.
                    if (g.bone[idx] != 0) {
                        int h = mi * 73856093 ^ mj * 19349663 ^ mk * 83492791;
                        int bone = (g.bone[idx] == 2 ? 0x1E1612
                                : shade(boneTone(g), 0.72f + ((h >>> 8) & 0xFF) / 255f * 0.30f)) | 0x1000000;
                        return 1L | (long) (bone & 0x3FFFFFF) << 2;
                    }
                    // A face is skin only when it has a source face and it is outer, or the grid
                    // is cloth, or the flesh is unlayered and showsInside is false for it.
                    boolean skin = source != null && (outside || g.cloth || (!layered && !showsInside(flesh)));
                    // Cells with charred value 1 take charVoxel instead of material. Both read
                    // parent coordinates and pass grid index 0, so the hash jitter does not vary
                    // with the grid.
                    int color = skin ? 0xFFFFFF : (g.charred[idx] == 1 ? charVoxel(mi, mj, mk, 0, false) : material(mg, mi, mj, mk, 0, head, flesh, layered));
                    // Bit 0 marks the face solid, bit 1 marks skin, and the color is masked to 26
                    // bits and shifted up by 2.
                    return 1L | (skin ? 2L : 0L) | (long) (color & 0x3FFFFFF) << 2;
                }, false, out);
        return out;
    }

    /** Keeps only the surface cells that {@code keep} approves; everything deeper is cleared. */
    public void shell(Predicate<Removed> keep) {
        unrefine();
        for (Grid g : grids) {
            for (int i = 0; i < g.nx; i++) {
                for (int j = 0; j < g.ny; j++) {
                    for (int k = 0; k < g.nz; k++) {
                        // A cell survives only at depth 0 with keep's approval. Because ||
                        // short-circuits, keep is never called for deeper cells.
                        if (g.depth(i, j, k) >= 1 || !keep.test(new Removed(g, i, j, k))) {
                            g.solid[(i * g.ny + j) * g.nz + k] = 0;
                        }
                    }
                }
            }
        }
    }

    /** Whether the cell lies on a side of its cube that the surface shows. */
    public static boolean showsOn(Removed v, Surface surface) {
        Grid g = v.grid();
        // The cell's center in cube space.
        Vector3f c = g.cellMin(v.i(), v.j(), v.k(), new Vector3f())
                .add(g.cell.x * 0.5f, g.cell.y * 0.5f, g.cell.z * 0.5f);
        int[] at = {v.i(), v.j(), v.k()};
        int[] n = {g.nx, g.ny, g.nz};
        for (int axis = 0; axis < 3; axis++) {
            for (int sign = -1; sign <= 1; sign += 2) {
                // Only cells in the grid's boundary layer on this side are tested; interior cells
                // end with false. Example: with nx = 8, i = 0 tests −x and i = 7 tests +x.
                if (at[axis] != (sign < 0 ? 0 : n[axis] - 1)) continue;
                Vector3f p = new Vector3f(c); // project onto the face plane
                p.setComponent(axis, sign < 0 ? g.cube.min().get(axis) : g.cube.max().get(axis));
                if (surface.shows(axis, sign, p)) return true;
            }
        }
        return false;
    }

    /** Marks the given cubes as cloth and hollows them out. */
    public void skinOnly(boolean[] cubes) {
        unrefine();
        // Mask entries past the last grid, and grids past the mask, are ignored.
        for (int n = 0; n < Math.min(cubes.length, grids.size()); n++) {
            if (cubes[n]) {
                grids.get(n).cloth = true;
                grids.get(n).hollow();
            }
        }
    }

    /**
     * With soaks off, no wound levels are copied and no rims are added.
     */
    public void coverOver(VoxelCarver body) { coverOver(body, false); }

    /** Turns every grid into a hollow cloth shell and clears the cells that lie over no solid
     *  cell of {@code body}; with {@code soaks}, kept cells take on the wound level beneath them
     *  and cells around torn spots get bloodied rims. */
    public void coverOver(VoxelCarver body, boolean soaks) {
        unrefine();
        Vector3f p = new Vector3f();
        Vector3f q = new Vector3f();
        for (Grid g : grids) {
            g.cloth = true;
            g.hollow();
            // The torn mask is allocated only when soaks is on. It marks cells cleared because
            // nothing solid lies beneath them.
            boolean[] torn = soaks ? new boolean[g.nx * g.ny * g.nz] : null;
            boolean anyTorn = false;
            for (int i = 0; i < g.nx; i++) {
                for (int j = 0; j < g.ny; j++) {
                    for (int k = 0; k < g.nz; k++) {
                        if (!g.isSolid(i, j, k)) continue;
                        int idx = (i * g.ny + j) * g.nz + k;
                        // under returns −1 when the body cell beneath this cell's part-space
                        // center is empty. Otherwise it returns that cell's wound code.
                        int under = under(body, g.centerInPart(i, j, k, p), q);
                        if (under < 0) {
                            g.clear(i, j, k);
                            if (torn != null) {
                                torn[idx] = true;
                                anyTorn = true;
                            }
                        } else if (soaks) {
                            byte soaked = soakedFrom(under);
                            // Soaking only ever raises a cell's wound level, never lowers it.
                            if (soaked > g.wound[idx]) g.wound[idx] = soaked;
                        }
                    }
                }
            }
            // Rims run after the whole grid is classified, so the torn mask is complete.
            if (anyTorn) bloodyRims(g, torn);
        }
    }

    /** The soak level a body wound code leaves on cloth above it. */
    static byte soakedFrom(int wound) {
        // Codes 1 and 6 give 1, codes 2 to 5 give 2, and any other code, 0 included, gives 0.
        return switch (wound) {
            case 1, 6 -> 1;
            case 2, 3, 4, 5 -> 2;
            default -> 0;
        };
    }

    /** Raises the wound level of solid cells near torn cells: 2 within one cell, 1 at two. */
    private static void bloodyRims(Grid g, boolean[] torn) {
        for (int i = 0; i < g.nx; i++) {
            for (int j = 0; j < g.ny; j++) {
                for (int k = 0; k < g.nz; k++) {
                    if (!g.isSolid(i, j, k)) continue;
                    // Torn cells are already cleared and so skipped, which makes 1 the smallest
                    // distance possible. The outer loops stop once a distance of 1 is found.
                    int near = 3; // Chebyshev distance to the nearest torn cell, capped
                    for (int di = -2; di <= 2 && near > 1; di++) {
                        for (int dj = -2; dj <= 2 && near > 1; dj++) {
                            for (int dk = -2; dk <= 2; dk++) {
                                int a = i + di, b = j + dj, c = k + dk;
                                if (g.in(a, b, c) && torn[(a * g.ny + b) * g.nz + c]) {
                                    // Chebyshev distance is the largest absolute offset. For
                                    // example, (2, 1, 0) gives 2.
                                    near = Math.min(near, Math.max(Math.abs(di), Math.max(Math.abs(dj), Math.abs(dk))));
                                }
                            }
                        }
                    }
                    int idx = (i * g.ny + j) * g.nz + k;
                    // near 1 gives level 2, near 2 gives level 1, and near 3 (no torn cell within
                    // two) gives 0.
                    byte level = (byte) (near <= 1 ? 2 : near == 2 ? 1 : 0);
                    if (level > g.wound[idx]) g.wound[idx] = level;
                }
            }
        }
    }

    /** The wound level stored for a cell of the given grid. */
    public int soaked(Grid g, int i, int j, int k) { return g.wound[(i * g.ny + j) * g.nz + k]; }

    /** Classifies a part-space point against a body: −1 when the cell under it (in the nearest
     *  cube, or its refined child grid) is empty, otherwise that cell's wound code.
     *  {@code scratch} holds the transform output. */
    static int under(VoxelCarver body, Vector3f inPart, Vector3f scratch) {
        // Picks the top-level cube nearest the point by squared distance to its box; a point
        // inside a box has distance 0. The comparison is strict, so on a tie the earlier grid
        // wins.
        Grid best = null;
        float bestD = Float.MAX_VALUE;
        int bi = 0, bj = 0, bk = 0; // best's cell under the query point
        for (Grid b : body.grids) {
            if (b.parent != null) continue; // only top-level grids
            b.partToCube.transformPosition(inPart, scratch);
            Vector3f mn = b.cube.min();
            Vector3f mx = b.cube.max();
            // Clamping each coordinate into the box gives the closest point of the box.
            float cx = Math.max(mn.x, Math.min(mx.x, scratch.x));
            float cy = Math.max(mn.y, Math.min(mx.y, scratch.y));
            float cz = Math.max(mn.z, Math.min(mx.z, scratch.z));
            float d = (cx - scratch.x) * (cx - scratch.x) + (cy - scratch.y) * (cy - scratch.y)
                    + (cz - scratch.z) * (cz - scratch.z);
            if (d < bestD) {
                bestD = d;
                best = b;
                // the cell of the point clamped into the cube
                bi = Math.max(0, Math.min(b.nx - 1, (int) Math.floor((cx - mn.x) / b.cell.x)));
                bj = Math.max(0, Math.min(b.ny - 1, (int) Math.floor((cy - mn.y) / b.cell.y)));
                bk = Math.max(0, Math.min(b.nz - 1, (int) Math.floor((cz - mn.z) / b.cell.z)));
            }
        }
        // A split coarse cell is sampled through the fine grid recorded in fineOwner.
        if (best != null && best.split(bi, bj, bk)) {
            // The cell is refined: sample the owning fine grid, kept within the coarse cell.
            Grid t = best.fineOwner[(bi * best.ny + bj) * best.nz + bk];
            t.partToCube.transformPosition(inPart, scratch);
            Vector3f mn = t.cube.min();
            int ti = Math.max(0, Math.min(t.nx - 1, (int) Math.floor((scratch.x - mn.x) / t.cell.x)));
            int tj = Math.max(0, Math.min(t.ny - 1, (int) Math.floor((scratch.y - mn.y) / t.cell.y)));
            int tk = Math.max(0, Math.min(t.nz - 1, (int) Math.floor((scratch.z - mn.z) / t.cell.z)));
            // Keeps the fine index inside the f cells covered by the coarse cell. Example: f = 2,
            // bi = 5, ox = 3 gives 4..5.
            ti = Math.max((bi - t.ox) * t.f, Math.min((bi - t.ox + 1) * t.f - 1, ti));
            tj = Math.max((bj - t.oy) * t.f, Math.min((bj - t.oy + 1) * t.f - 1, tj));
            tk = Math.max((bk - t.oz) * t.f, Math.min((bk - t.oz + 1) * t.f - 1, tk));
            return t.isSolid(ti, tj, tk) ? (int) t.wound[(ti * t.ny + tj) * t.nz + tk] : -1;
        }
        // With no top-level grids, best stays null and the result is −1.
        return best != null && best.isSolid(bi, bj, bk) ? (int) best.wound[(bi * best.ny + bj) * best.nz + bk] : -1;
    }

    /** Remove every carvable cell satisfying the predicate; return them. */
    public List<Removed> removeWhere(Predicate<Removed> which) {
        List<Removed> out = new ArrayList<>();
        for (Grid g : grids) {
            for (int i = 0; i < g.nx; i++) {
                for (int j = 0; j < g.ny; j++) {
                    for (int k = 0; k < g.nz; k++) {
                        // Cells are cleared during the scan, so when the predicate runs on a later
                        // cell, the earlier removals are already visible.
                        if (!g.carvable(i, j, k)) continue;
                        Removed r = new Removed(g, i, j, k);
                        if (which.test(r)) {
                            g.clear(i, j, k);
                            out.add(r);
                        }
                    }
                }
            }
        }
        return out;
    }

    /** Every still-carvable cell. */
    public List<Removed> remaining() {
        // Uses the same order as removeWhere: grid order, then i, j and k.
        List<Removed> left = new ArrayList<>();
        for (Grid g : grids) {
            for (int i = 0; i < g.nx; i++) {
                for (int j = 0; j < g.ny; j++) {
                    for (int k = 0; k < g.nz; k++) if (g.carvable(i, j, k)) left.add(new Removed(g, i, j, k));
                }
            }
        }
        return left;
    }

}
