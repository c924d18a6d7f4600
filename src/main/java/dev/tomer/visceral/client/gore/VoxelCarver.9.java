/*
 * Carves a set of voxel grids, some of which have a parent grid, and derives shapes and measures
 * from their cells: the nearest cell centre, per-grid pieces of a removed island, greedy-meshed
 * quads filtered by per-cell masks, and a thin bridge found by a minimum vertex cut. Measures
 * along the body use the longest axis of the combined part box, counted from the end nearer a
 * pivot, and feed the cutBeyond/reach pairs that trim and measure what remains. Mask arrays are
 * parallel to grids and indexed (i*ny+j)*nz+k; a row whose length differs from the grid's solid
 * array is ignored.
 */
package dev.tomer.visceral.client.gore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;
import org.joml.Vector3f;

public final class VoxelCarver {

    public record Removed(Grid grid, int i, int j, int k) {}

    record Visit(Grid grid, int i, int j, int k, float t) {}

    public record Quad(Vector3f[] corners, float[] u, float[] v, Vector3f normal, boolean skin, int color) {}

    /**
     * The order matters: a grid's index here selects its row in mask and outer arrays and its
     * entry in offsets().
     */
    public final List<Grid> grids = new ArrayList<>();

    interface Solid { boolean at(int i, int j, int k); }

    /**
     * Per-grid start of the global voxel ids: bridge() subtracts o[gi] from a graph id to get the
     * index into that grid's solid array.
     */
    @Nullable
    private int[] offsets;
    @Nullable
    private int[] madeOf;

    /**
     * Voxel coordinates of one grid plus their inclusive cell bounds i0..i1, j0..j1, k0..k1.
     */
    public record Piece(Grid grid, List<int[]> voxels, int i0, int j0, int k0, int i1, int j1, int k1) {
        public Vector3f min() {
            return grid.cellMin(i0, j0, k0, new Vector3f());
        }

        public Vector3f max() {
            // Passing i1+1 yields the far corner of the last cell, so min() and max() bound every
            // listed cell.
            return grid.cellMin(i1 + 1, j1 + 1, k1 + 1, new Vector3f());
        }

        /**
         * A voxel of a root grid counts as 1; a voxel of a grid with a parent counts as
         * 1/fineCube().
         */
        public float weight() {
            return grid.parent == null ? voxels.size() :
                    (float) voxels.size() / grid.fineCube();
        }
    }

    /**
     * ids holds global voxel ids by local index, and nbr lists neighbours by local index, which is
     * the form MinCut.of takes.
     */
    private record Graph(int[] ids, int[][] nbr, int[] local) {
        int size() {
            return ids.length;
        }
    }

    /**
     * Scans every cell of root grids only, solid or not; a tie keeps the first cell found, and the
     * result is null when there is no root grid with cells.
     */
    @Nullable
    public Vector3f nearestMade(Vector3f p) {
        Vector3f c = new Vector3f();
        Vector3f best = null;
        float bestD = Float.MAX_VALUE;
        for (Grid g : grids) {
            if (g.parent != null) continue;
            for (int i = 0; i < g.nx; i++) for (int j = 0; j < g.ny; j++) for (int k = 0; k < g.nz; k++) {
                float d = g.centerInPart(i, j, k, c).distanceSquared(p);
                if (d < bestD) { bestD = d; best = new Vector3f(c); }
            }
        }
        return best;
    }

    public static List<Piece> islandPieces(List<Removed> island) {
        // Identity map, so grids are grouped by reference and never by equals.
        Map<Grid, List<int[]>> byGrid = new IdentityHashMap<>();
        for (var r : island)
            byGrid.computeIfAbsent(r.grid(), g -> new ArrayList<>()).add(new int[]{r.i(), r.j(), r.k()});
        List<Piece> out = new ArrayList<>();
        for (var e : byGrid.entrySet()) out.add(piece(e.getKey(), e.getValue()));
        // Largest piece first; pieces of equal size keep the map's unspecified iteration order.
        out.sort((x, y) -> Integer.compare(y.voxels().size(), x.voxels().size()));
        return out;
    }

    public static boolean near(List<Removed> island, Vector3f p, float dist) {
        Vector3f c = new Vector3f();
        for (var r : island)
            if (r.grid().centerInPart(r.i(), r.j(), r.k(), c).distanceSquared(p) <= dist * dist) return true;
        return false;
    }


    public boolean standsNear(Vector3f p, float dist) {
        return nearestSolid(p, dist) != null;
    }

    /**
     * bridge is the cut flow (voxels in the cut), across the median layer count, and outer flags
     * per grid which cells lie beyond the hinge.
     */
    public record Bridge(Vector3f hinge, Vector3f centre, int bridge, int across,
                         boolean[][] outer, int outerCount) {
        public float limpness() {
            // 1 when the cut is empty, 0 once it reaches a quarter of across. Example: bridge 2,
            // across 16 gives 1 - 2/4 = 0.5.
            return Math.max(0f, Math.min(1f, 1f - bridge() / (across() * 0.25f)));
        }
    }

    /**
     * The larger of 20% of across and min(3, half of across), floored. Examples: 10 gives 3, 4
     * gives 2, 30 gives 6, 1 gives 0.
     */
    public static int thinBridge(int across) {
        return (int) Math.floor(Math.max(across * 0.2f, Math.min(3f, across * 0.5f)));
    }

    /**
     * Slices the body into 0.0625-wide layers along its longest axis, cuts the fewest voxels that
     * part the layer nearest the pivot from the far quarter, and marks everything past the cut as
     * outer. Returns null whenever a precondition or a check below fails.
     */
    @Nullable
    public Bridge bridge(Vector3f pivot) {
        if (tileCount() > 0) return null;
        Graph gr = graph();
        int n = gr.size();
        // A graph below 8 or above 6000 voxels is rejected before any flow work is done.
        if (n < 8 || n > 6000 || madeOf()[madeOf().length - 1] > 1) return null;

        Vector3f c = new Vector3f();
        float[] lo = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] hi = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (var g : grids) { var b = partBox(g); for (int a = 0; a < 3; a++) { lo[a] = Math.min(lo[a], b[a]); hi[a] = Math.max(hi[a], b[a + 3]); } }
        // Longest axis of the combined box; ties go to x, then y.
        int axis = hi[0] - lo[0] >= hi[1] - lo[1] && hi[0] - lo[0] >= hi[2] - lo[2] ? 0 :
                hi[1] - lo[1] >= hi[2] - lo[2] ? 1 : 2;
        // Layers are counted from whichever end of the long axis lies nearer the pivot.
        boolean fromLow = Math.abs(pivot.get(axis) - lo[axis]) <= Math.abs(pivot.get(axis) - hi[axis]);

        int bins = Math.max(1, Math.round((hi[axis] - lo[axis]) / 0.0625f));
        int[] whole = new int[bins];
        // whole counts every cell of every grid per layer, solid or not, giving the full
        // cross-section that across is measured from.
        for (var g : grids) for (int i = 0; i < g.nx; i++) for (int j = 0; j < g.ny; j++) for (int k = 0; k < g.nz; k++)
            whole[layer(g.centerInPart(i, j, k, c).get(axis), lo[axis], hi[axis], bins, fromLow)]++;

        int[] layerOf = new int[n];
        int first = Integer.MAX_VALUE, last = -1;
        float[][] centres = new float[n][];
        for (int v = 0; v < n; v++) {
            var r = voxel(gr.ids()[v]);
            r.grid().centerInPart(r.i(), r.j(), r.k(), c);
            centres[v] = new float[]{c.x, c.y, c.z};
            layerOf[v] = layer(c.get(axis), lo[axis], hi[axis], bins, fromLow);
            first = Math.min(first, layerOf[v]);
            last = Math.max(last, layerOf[v]);
        }
        // At least four occupied layers are needed for a source, a gap and a sink.
        if (last - first < 3) return null;

        int[] sorted = whole.clone();
        java.util.Arrays.sort(sorted);
        // Upper median of the layer counts. Example: sorted {2,5,9,12} gives index 2, so across is
        // 9.
        int across = Math.max(1, sorted[sorted.length / 2]);
        int thin = thinBridge(across);
        if (thin < 1) return null;


        // The sink starts at least two layers, and otherwise 75% of the span, past the first
        // layer. Example: first 0, last 8 gives sinkFrom 6.
        int sinkFrom = first + Math.max(2, (int) Math.ceil((last - first) * 0.75f));
        boolean[] source = new boolean[n], sink = new boolean[n];
        boolean anySink = false;
        for (int v = 0; v < n; v++) {
            source[v] = layerOf[v] == first;
            sink[v] = layerOf[v] >= sinkFrom;
            anySink |= sink[v];
        }
        if (!anySink) return null;

        // Null means more than thin voxels would have to be cut, so there is no thin bridge; a
        // flow of 0 means source and sink are already apart.
        var cut = MinCut.of(gr.nbr(), source, sink, thin);
        if (cut == null || cut.flow() == 0) return null;
        Vector3f hinge = new Vector3f();
        int strand = 0;
        for (int v = 0; v < n; v++) {
            // Voxels on neither side of the cut are the strand; their mean centre is the hinge.
            if (cut.sourceSide()[v] || cut.sinkSide()[v]) continue;
            hinge.add(centres[v][0], centres[v][1], centres[v][2]);
            strand++;
        }
        if (strand == 0) return null;
        hinge.div(strand);
        float hingeAt = layerCoord(hinge.get(axis), lo[axis], hi[axis], fromLow);

        boolean[][] outer = new boolean[grids.size()][];
        for (int gi = 0; gi < grids.size(); gi++) outer[gi] = new boolean[grids.get(gi).solid.length];
        int outerCount = 0;
        Vector3f centre = new Vector3f();
        int[] o = offsets();
        for (int v = 0; v < n; v++) {
            boolean out = cut.sinkSide()[v] || (!cut.sourceSide()[v]
                    && layerCoord(centres[v][axis], lo[axis], hi[axis], fromLow) > hingeAt + 0.015625f);
            if (!out) continue;
            int gi = gridOf(gr.ids()[v]);
            outer[gi][gr.ids()[v] - o[gi]] = true;
            outerCount++;
            centre.add(centres[v][0], centres[v][1], centres[v][2]);
        }
        if (outerCount < 4) return null;
        centre.div(outerCount);
        return new Bridge(hinge, centre, cut.flow(), across, outer, outerCount);
    }

    /**
     * Maps a cell to its distance from the pivot end of the combined box's longest axis, divided
     * by the box length, so values run from 0 to 1. The box length is floored at 1e-4 to avoid
     * dividing by zero.
     */
    public ToDoubleFunction<Removed> alongFromJoint(Vector3f pivot) {
        float[] lo = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] hi = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (var g : grids) { var b = partBox(g); for (int a = 0; a < 3; a++) { lo[a] = Math.min(lo[a], b[a]); hi[a] = Math.max(hi[a], b[a + 3]); } }
        int axis = hi[0] - lo[0] >= hi[1] - lo[1] && hi[0] - lo[0] >= hi[2] - lo[2] ? 0 :
                hi[1] - lo[1] >= hi[2] - lo[2] ? 1 : 2;
        boolean fromLow = Math.abs(pivot.get(axis) - lo[axis]) <= Math.abs(pivot.get(axis) - hi[axis]);
        float low = lo[axis], high = hi[axis];
        float len = Math.max(1e-4f, high - low);
        Vector3f c = new Vector3f();
        // The returned function reuses one scratch vector c on every call.
        return r -> layerCoord(r.grid().centerInPart(r.i(), r.j(), r.k(), c).get(axis),
                low, high, fromLow) / len;
    }

    public double reach(Vector3f pivot) {
        ToDoubleFunction<Removed> along = alongFromJoint(pivot);
        // Cell (0,0,0) of the first grid, folded to its distance from the nearer end (at most
        // 0.5), is added to the farthest remaining cell; the sum is capped at 1, and no remaining
        // cells gives 0.
        double half = along.applyAsDouble(new Removed(grids.get(0), 0, 0, 0));
        half = Math.min(half, 1 - half);
        double best = 0;
        for (var r : remaining()) best = Math.max(best, along.applyAsDouble(r));
        return remaining().isEmpty() ? 0 : Math.min(1, best + half);
    }

    public List<Removed> cutBeyond(Vector3f pivot, double remaining) {
        ToDoubleFunction<Removed> along = alongFromJoint(pivot);
        // The 1e-4 slack keeps cells lying exactly at the limit.
        return removeWhere(r -> along.applyAsDouble(r) > remaining + 1e-4);
    }

    private static float layerCoord(float x, float lo, float hi, boolean fromLow) {
        return fromLow ? x - lo : hi - x;
    }

    private static int layer(float x, float lo, float hi, int bins, boolean fromLow) {
        // Bins are always measured from lo and then mirrored, so layer 0 is always at the pivot
        // end; positions outside the box clamp to the end bins.
        int b = Math.max(0, Math.min(bins - 1, (int) ((x - lo) / 0.0625f)));
        return fromLow ? b : bins - 1 - b;
    }

    /**
     * Minimum vertex cut by unit-capacity augmenting paths. Each voxel v becomes an in-node 2v and
     * an out-node 2v+1 joined by capacity 1, so each unit of flow uses up one voxel.
     */
    record MinCut(int flow, boolean[] sourceSide, boolean[] sinkSide) {
        @Nullable
        static MinCut of(int[][] nbr, boolean[] source, boolean[] sink, int limit) {
            int n = nbr.length;
            // Two nodes per voxel, then the super source s and the super sink t.
            int nodes = 2 * n + 2, s = 2 * n, t = 2 * n + 1;
            int edges = 0;
            for (int v = 0; v < n; v++)
                edges += 1 + nbr[v].length + (source[v] ? 1 : 0) + (sink[v] ? 1 : 0);
            int[] head = new int[nodes], next = new int[edges * 2], to = new int[edges * 2], cap = new int[edges * 2];
            java.util.Arrays.fill(head, -1);
            int[] count = {0};
            // Stands for unbounded capacity: flow can never reach it, because the loop returns
            // once flow passes limit.
            int inf = 1048576;
            for (int v = 0; v < n; v++) {
                addEdge(head, next, to, cap, count, 2 * v, 2 * v + 1, 1);
                for (int u : nbr[v]) addEdge(head, next, to, cap, count, 2 * v + 1, 2 * u, inf);
                if (source[v]) addEdge(head, next, to, cap, count, s, 2 * v, inf);
                if (sink[v])   addEdge(head, next, to, cap, count, 2 * v + 1, t, inf);
            }
            int flow = 0;
            int[] via = new int[nodes], queue = new int[nodes];
            while (true) {
                java.util.Arrays.fill(via, -1);
                int qh = 0, qt = 0;
                queue[qt++] = s; via[s] = -2;
                // Breadth-first search for the shortest residual path, stopped as soon as t is
                // labelled; via[x] holds the edge that reached x.
                while (qh < qt && via[t] == -1) {
                    int x = queue[qh++];
                    for (int e = head[x]; e >= 0; e = next[e])
                        if (cap[e] > 0 && via[to[e]] == -1) { via[to[e]] = e; queue[qt++] = to[e]; }
                }
                if (via[t] == -1) break;
                // Edges are added in pairs, so e^1 is the reverse of e and to[e^1] is the tail of
                // e. Each path carries 1 unit because split edges have capacity 1.
                for (int x = t; x != s; x = to[via[x] ^ 1]) {
                    cap[via[x]]--; cap[via[x] ^ 1]++;
                }
                if (++flow > limit) return null;
            }
            boolean[] fromS = reach(s, head, next, to, cap, queue, true);
            boolean[] toT = reach(t, head, next, to, cap, queue, false);
            boolean[] sourceSide = new boolean[n], sinkSide = new boolean[n];
            for (int v = 0; v < n; v++) {
                // A voxel is on a side only if both of its nodes are; a cut voxel has its in-node
                // reachable from s but not its out-node.
                sourceSide[v] = fromS[2 * v] && fromS[2 * v + 1];
                sinkSide[v] = toT[2 * v] && toT[2 * v + 1];
            }
            return new MinCut(flow, sourceSide, sinkSide);
        }

        private static boolean[] reach(int start, int[] head, int[] next, int[] to, int[] cap,
                                       int[] queue, boolean forward) {
            boolean[] seen = new boolean[head.length];
            int qh = 0, qt = 0;
            queue[qt++] = start; seen[start] = true;
            while (qh < qt) {
                int x = queue[qh++];
                for (int e = head[x]; e >= 0; e = next[e])
                    if ((forward ? cap[e] : cap[e ^ 1]) > 0 && !seen[to[e]]) {
                        seen[to[e]] = true; queue[qt++] = to[e];
                    }
            }
            return seen;
        }

        private static void addEdge(int[] head, int[] next, int[] to, int[] cap, int[] count,
                                    int a, int b, int c) {
            int e = count[0];
            to[e] = b; cap[e] = c; next[e] = head[a]; head[a] = e;
            // The reverse edge starts at capacity 0, and count advances by 2 to keep pairs
            // aligned.
            to[e + 1] = a; cap[e + 1] = 0; next[e + 1] = head[b]; head[b] = e + 1;
            count[0] = e + 2;
        }
    }

    /**
     * Draws each grid's solid cells whose mask flag equals inMask. A grid with no usable mask row
     * of its own falls back to its parent's row through parentIndex; a null mask draws every solid
     * cell.
     */
    public List<Quad> mesh(boolean layered, boolean head, int flesh,
                           @Nullable boolean[][] mask, boolean inMask, boolean cloth) {
        List<Quad> out = new ArrayList<>();
        for (int gi = 0; gi < grids.size(); gi++) {
            Grid g = grids.get(gi);
            int gIndex = gi;
            boolean[] m = ownMask(mask, gi, g);
            boolean[] up = m == null && mask != null && g.parent != null
                    ? ownMask(mask, grids.indexOf(g.parent), g.parent) : null;
            greedy(g, new int[]{0,0,0}, new int[]{g.nx - 1, g.ny - 1, g.nz - 1},
                    drawn(g, (i,j,k) -> g.isSolid(i,j,k)
                            && (m != null ? m[(i*g.ny+j)*g.nz+k] == inMask
                            : up == null || up[g.parentIndex(i, j, k)] == inMask)),
                    (i,j,k,axis,sign,outside,source) -> look(g,gIndex,i,j,k,outside,source,
                            layered,head,flesh,cloth), true,out);
        }
        return out;
    }

    @Nullable
    private static boolean[] ownMask(@Nullable boolean[][] mask, int gi, Grid g) {
        return mask != null && gi >= 0 && gi < mask.length
                && mask[gi] != null && mask[gi].length == g.solid.length ? mask[gi] : null;
    }

    /**
     * Builds the solid test used by the mesher. Root grids skip split cells. A child grid answers
     * outside its own range from a same-factor sibling that owns the parent cell, and otherwise
     * from the parent's carvable().
     */
    private static Solid drawn(Grid g, Solid base) {
        if (g.parent == null)
            return g.fineOwner == null ? base : (i,j,k) -> base.at(i,j,k) && !g.split(i,j,k);
        Grid p = g.parent;
        return (i,j,k) -> {
            if (g.in(i,j,k)) return base.at(i,j,k);
            if (g.offCube(i,j,k)) return false;
            // Converts to global fine coordinates and divides by f to find the enclosing parent
            // cell.
            int gx = g.ox * g.f + i, gy = g.oy * g.f + j, gz = g.oz * g.f + k;
            int pi = gx / g.f, pj = gy / g.f, pk = gz / g.f;
            Grid u = p.fineOwner == null ? null
                    : p.fineOwner[(pi * p.ny + pj) * p.nz + pk];
            if (u != null && u.f == g.f)
                return u.isSolid(gx - u.ox * u.f, gy - u.oy * u.f, gz - u.oz * u.f);
            return p.carvable(pi, pj, pk);
        };
    }

    public boolean[][] below(float y) {
        boolean[][] out = new boolean[grids.size()][];
        Vector3f c = new Vector3f();
        for (int gi = 0; gi < grids.size(); gi++) {
            Grid g = grids.get(gi);
            out[gi] = new boolean[g.solid.length];
            for (int i = 0; i < g.nx; i++) for (int j = 0; j < g.ny; j++) for (int k = 0; k < g.nz; k++)
                out[gi][(i*g.ny+j)*g.nz+k] = g.centerInPart(i, j, k, c).y > y;
        }
        return out;
    }

    public float bottom() {
        float most = -Float.MAX_VALUE;
        // Greatest b[4] over the part boxes of all grids.
        for (var g : grids) most = Math.max(most, partBox(g)[4]);
        return most;
    }

    public boolean crossedBy(Vector3f o, Vector3f d) {
        // True as soon as any cell visited along the ray is solid.
        for (var v : trace(o, d))
            if (v.grid.isSolid(v.i, v.j, v.k)) return true;
        return false;
    }

    /**
     * Like cutBeyond, but only cells of the given grid are removed, measured along that grid's own
     * longest axis.
     */
    public List<Removed> cutGridBeyond(Grid only, Vector3f pivot, double remaining) {
        ToDoubleFunction<Removed> along = gridAlong(only, pivot);
        return removeWhere(r -> r.grid() == only && along.applyAsDouble(r) > remaining + 1e-4);
    }

    public double gridReach(Grid only, Vector3f pivot) {
        ToDoubleFunction<Removed> along = gridAlong(only, pivot);
        double best = -1;
        for (var r : remaining()) if (r.grid() == only) best = Math.max(best, along.applyAsDouble(r));
        // best starts at -1, so a grid with no remaining cells yields 0.
        if (best < 0) return 0;
        double half = along.applyAsDouble(new Removed(only, 0, 0, 0));
        return Math.min(1, best + Math.min(half, 1 - half));
    }

    @Nullable
    public Grid sideGrid(boolean left) {
        if (grids.size() < 2) return null;
        Grid best = null;
        float bestX = 0f;
        for (var g : grids) {
            var b = partBox(g);
            // Negating x for the right side lets one maximum serve both sides; ties keep the
            // earlier grid, and fewer than two grids gives null.
            float x = (b[0] + b[3]) * 0.5f * (left ? 1 : -1);
            if (best == null || x > bestX) { best = g; bestX = x; }
        }
        return best;
    }

    /**
     * Same mapping as alongFromJoint, but axis and ends come from this grid's box alone.
     */
    private ToDoubleFunction<Removed> gridAlong(Grid g, Vector3f pivot) {
        float[] b = partBox(g);
        int axis = b[3] - b[0] >= b[4] - b[1] && b[3] - b[0] >= b[5] - b[2] ? 0
                : b[4] - b[1] >= b[5] - b[2] ? 1 : 2;
        float low = b[axis], high = b[axis + 3];
        boolean fromLow = Math.abs(pivot.get(axis) - low) <= Math.abs(pivot.get(axis) - high);
        float len = Math.max(1e-4f, high - low);
        Vector3f c = new Vector3f();
        return r -> layerCoord(r.grid().centerInPart(r.i(), r.j(), r.k(), c).get(axis),
                low, high, fromLow) / len;
    }

    /**
     * Draws either the outer part or the inner part of a bridge. Cells with no outer flag, from
     * their own row or the parent's, belong to the inner part only.
     */
    public List<Quad> mesh(boolean layered, boolean head, int flesh,
                           Bridge bridge, boolean outer) {
        List<Quad> out = new ArrayList<>();
        for (int gi = 0; gi < grids.size(); gi++) {
            Grid g = grids.get(gi);
            int gIndex = gi;
            boolean[] mark = ownMask(bridge.outer(), gi, g);
            boolean[] up = mark == null && g.parent != null
                    ? ownMask(bridge.outer(), grids.indexOf(g.parent), g.parent) : null;
            greedy(g, new int[]{0,0,0}, new int[]{g.nx - 1, g.ny - 1, g.nz - 1},
                    drawn(g, (i,j,k) -> g.isSolid(i,j,k)
                            && (mark != null ? mark[(i*g.ny+j)*g.nz+k] == outer
                            : up != null ? up[g.parentIndex(i, j, k)] == outer : !outer)),
                    (i,j,k,axis,sign,o,source) -> look(g,gIndex,i,j,k,o,source,
                            layered,head,flesh), true, out);
        }
        return out;
    }
}
