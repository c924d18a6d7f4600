/*
 * Builds a per-texel map of where a skin's textured quads sit in model space and which way they
 * face, then paints splats onto that map. rasterize, or atlas when tagged parts share texture
 * area, fills up to two surface layers per texel and then a spatial hash over them. anchor or cast
 * fires a ray from a point placed by the splat against the rest-pose or posed quads, and lay turns
 * the hit into a Resolved bead. paint then visits the hash cells near each bead, sums weight,
 * colour and dryness per texel, and shades the texels whose total passes SHOWS_AT. The map has to
 * be finished before any cast or paint, and lastNearest is shared static state that each anchor
 * call overwrites.
 */
package dev.tomer.visceral.client.blood;

import dev.tomer.visceral.blood.SplatMath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Paints blood splats onto a skin's texture.
 *
 * The skin's quads are rasterized into texel space, so every texel knows where
 * it sits and which way its surface faces. Splats are cast onto those quads,
 * and each texel is painted by the total weight of the splats that reach it.
 */
public final class SkinPaint {

    /** The value a texel holds before anything lands on it. */
    static final float NONE = Float.NaN;

    /** The weight at which a texel shows as painted. */
    static final float SHOWS_AT = 0.42f;

    /** Whether the last anchor fell back to a horizontal cast toward the centre. */
    public static boolean lastNearest;

    /** The biggest side a texel map is built at. */
    static final int MAX_SIDE = 256;

    /**
     * Everything here is static or nested, so no instance is ever made.
     */
    private SkinPaint() {
    }

    // ---------------------------------------------------------------------
    // Rasterizing
    // ---------------------------------------------------------------------

    /**
     * One face of the player. {@code c} holds four corners as
     * {@code [x, y, z, u, v]} in model space, with the texture coordinates in
     * 0 to 1, wound in order so a first-then-second triangle walk covers the
     * quad. {@code nx/y/z} is the direction out of the face.
     */
    public static final class Quad {
        /**
         * {@code [x, y, z, u, v] * 4}
         */
        final float[] c;
        /**
         * Unit normal, normalized in the constructor; when the given normal is zero or NaN, the
         * normal derived from the corner winding is used instead.
         */
        final float nx, ny, nz;
        /**
         * The skin part this face sits on, or a negative value when it is not
         * tagged with one.
         */
        final int part;

        /**
         * Stores the given corner array itself, not a copy, so Hit.quad and the quads list refer
         * to the same corner data the caller passed in.
         */
        public Quad(float[] corners, float nx, float ny, float nz, int part) {
            this.c = corners;
            float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // The negated test also catches a NaN length, since NaN > 1e-9 is false.
            if (!(l > 1e-9f)) {
                float[] n = winding(corners);
                nx = n[0];
                ny = n[1];
                nz = n[2];
                // winding already returns a unit vector, so setting l to 1 leaves it unchanged by
                // the divisions below.
                l = 1f;
            }
            this.nx = nx / l;
            this.ny = ny / l;
            this.nz = nz / l;
            this.part = part;
        }

        /**
         * A quad whose normal is flipped, if needed, to point away from the
         * given centre.
         */
        public static Quad awayFrom(float[] corners, float cx, float cy, float cz, int part) {
            // Derives the normal from the winding, then compares it with the vector from the given
            // centre to the quad's centroid; a negative dot product means it points inward, so it
            // is negated. Example: with the centre at the origin, a quad centred at (0, 0, 1) and
            // a winding normal of (0, 0, -1) give a dot of -1, so the normal becomes (0, 0, 1).
            float[] n = winding(corners);
            float mx = 0, my = 0, mz = 0;
            for (int k = 0; k < 4; k++) {
                mx += corners[k * 5] * 0.25f;
                my += corners[k * 5 + 1] * 0.25f;
                mz += corners[k * 5 + 2] * 0.25f;
            }
            if (n[0] * (mx - cx) + n[1] * (my - cy) + n[2] * (mz - cz) < 0f) {
                n[0] = -n[0];
                n[1] = -n[1];
                n[2] = -n[2];
            }
            return new Quad(corners, n[0], n[1], n[2], part);
        }

        /**
         * Crosses edge corner0 to corner1 with edge corner0 to corner3, with corners read at a
         * stride of five floats, so the sign of the normal follows the corner order.
         */
        static float[] winding(float[] q) {
            float ax = q[5] - q[0], ay = q[6] - q[1], az = q[7] - q[2];
            float bx = q[15] - q[0], by = q[16] - q[1], bz = q[17] - q[2];
            float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
            float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // When the first edges are degenerate, use the diagonal instead.
            if (!(l > 1e-12f)) {
                ax = q[10] - q[0];
                ay = q[11] - q[1];
                az = q[12] - q[2];
                nx = ay * bz - az * by;
                ny = az * bx - ax * bz;
                nz = ax * by - ay * bx;
                l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            }
            // If both cross products vanish the quad has no area, and a fixed (0, 0, -1) is
            // returned so callers always receive a unit vector.
            return l > 1e-12f ? new float[]{nx / l, ny / l, nz / l} : new float[]{0f, 0f, -1f};
        }
    }

    /**
     * Where every texel of the skin sits and which way its surface faces,
     * along with the spatial index the painter reads. A texel covered by a
     * second, separate surface keeps that one in a second layer.
     */
    public static final class TexelMap {
        /**
         * Texel dimensions; every per-texel array has w * h entries and is indexed as y * w + x.
         */
        public final int w, h;
        /**
         * First layer: the position and normal of the first surface written to each texel. A NaN
         * in x1 marks a texel nothing was written to, and every coverage test reads x1 alone.
         */
        final float[] x1, y1, z1, nx1, ny1, nz1;
        /**
         * Second layer, allocated only when triangle first finds a texel claimed by two surfaces
         * that lie apart or face apart; until then the arrays are null, so readers test x2 before
         * indexing.
         */
        @Nullable float[] x2, y2, z2, nx2, ny2, nz2;
        /**
         * Only the quads with finite corners are kept here; Hit.quad, Resolved.quad and the back
         * array in posed all index this list.
         */
        final List<Quad> quads;
        /** Bounds of all kept quads. */
        public final float minX, maxX, top, feet, minZ, maxZ;
        /** World length of one texel, averaged over the quads. */
        public final float unit;
        /**
         * Spatial hash from a packed cell key to texel codes, where a code is the texel index
         * times two plus one for the second layer. index() fills it.
         */
        final Map<Long, int[]> grid = new HashMap<>();
        /**
         * Cell edge in model units, three texel lengths, so a splat search only visits cells
         * within its reach.
         */
        final float cell;

        /**
         * ext is read in the order minX, maxX, top, feet, minZ, maxZ, the order in which rasterize
         * builds it.
         */
        TexelMap(int w, int h, List<Quad> quads, float[] ext, float unit) {
            this.w = w;
            this.h = h;
            int n = w * h;
            x1 = filled(n);
            y1 = filled(n);
            z1 = filled(n);
            // Normals start at zero rather than NaN, because coverage is read from x1 only.
            nx1 = new float[n];
            ny1 = new float[n];
            nz1 = new float[n];
            this.quads = quads;
            this.minX = ext[0];
            this.maxX = ext[1];
            this.top = ext[2];
            this.feet = ext[3];
            this.minZ = ext[4];
            this.maxZ = ext[5];
            this.unit = unit;
            this.cell = unit * 3f;
        }

        /**
         * Cache for count(); -1 means not yet counted. In the code shown, x1 is written only
         * before count() is first called from rasterize, so the cached value stays valid.
         */
        private int counted = -1;

        /** Number of texels that have a face on them. */
        public int count() {
            if (counted < 0) {
                int m = 0;
                for (float v : x1) {
                    m += Float.isNaN(v) ? 0 : 1;
                }
                counted = m;
            }
            return counted;
        }

        /**
         * There is no bounds check: x must lie in 0 to w-1 and y in 0 to h-1, or the index lands
         * in another row or throws.
         */
        public boolean has(int x, int y) {
            return !Float.isNaN(x1[y * w + x]);
        }

        /**
         * The place a texel was written at. Null where nothing is written.
         */
        @Nullable
        public float[] place(int x, int y) {
            // Builds a new array on each call, so a caller can keep or change it without touching
            // the map.
            int i = y * w + x;
            return Float.isNaN(x1[i]) ? null : new float[]{x1[i], y1[i], z1[i]};
        }

        /**
         * The direction the face under a texel points out in. Null where
         * nothing is written.
         */
        @Nullable
        public float[] normal(int x, int y) {
            int i = y * w + x;
            return Float.isNaN(x1[i]) ? null : new float[]{nx1[i], ny1[i], nz1[i]};
        }

        /** Whether a second surface was recorded for this texel. */
        public boolean shared(int x, int y) {
            // Returns false for every texel when no second layer was ever needed, because x2 is
            // then null.
            return x2 != null && !Float.isNaN(x2[y * w + x]);
        }

        /**
         * Floors rather than truncates, so points left of or below zero get their own negative
         * cell instead of joining cell 0. Example: with cell 0.3, x = -0.1 gives floor(-0.33) =
         * -1.
         */
        long key(float x, float y, float z) {
            return key((int) Math.floor(x / cell), (int) Math.floor(y / cell), (int) Math.floor(z / cell));
        }

        /**
         * Each index is masked to its low 21 bits and packed into bits 42 to 62, 21 to 41 and 0 to
         * 20. A negative index wraps under the mask, so -1 packs as 0x1fffff and stays apart from
         * 0.
         */
        static long key(int ix, int iy, int iz) {
            return ((long) (ix & 0x1fffff) << 42) | ((long) (iy & 0x1fffff) << 21) | (iz & 0x1fffff);
        }

        /**
         * Builds the grid in two passes: first it gathers codes into a list for each key, then it
         * copies each list into an int array so paint can loop over it without boxing. It takes a
         * snapshot of both layers, so it must run after all triangles are written.
         */
        void index() {
            Map<Long, List<Integer>> lists = new HashMap<>();
            for (int i = 0; i < w * h; i++) {
                if (!Float.isNaN(x1[i])) {
                    // Even codes mark first-layer texels.
                    lists.computeIfAbsent(key(x1[i], y1[i], z1[i]), k -> new ArrayList<>()).add(i * 2);
                }
                if (x2 != null && !Float.isNaN(x2[i])) {
                    // Odd codes mark second-layer texels; paint gets the texel back with code >> 1
                    // and the layer with code & 1.
                    lists.computeIfAbsent(key(x2[i], y2[i], z2[i]), k -> new ArrayList<>()).add(i * 2 + 1);
                }
            }
            for (var e : lists.entrySet()) {
                int[] a = new int[e.getValue().size()];
                for (int k = 0; k < a.length; k++) {
                    a[k] = e.getValue().get(k);
                }
                grid.put(e.getKey(), a);
            }
        }
    }

    /**
     * Arrays start as NaN so that has(), place(), shared() and index() treat every entry as
     * unwritten until triangle fills it.
     */
    private static float[] filled(int n) {
        float[] a = new float[n];
        Arrays.fill(a, NONE);
        return a;
    }

    /**
     * Walks a skin's quads into texel space and records where every texel of
     * the skin sits and which way that part of it points.
     *
     * Null when there is nothing to rasterize or no texel gets covered.
     */
    @Nullable
    public static TexelMap rasterize(int w, int h, List<Quad> quads) {
        // Non-positive sizes or an empty list give null before any array is allocated.
        if (w <= 0 || h <= 0 || quads.isEmpty()) {
            return null;
        }
        // Keep only the quads whose corners are finite; the bounds and the
        // texel size come out of the same pass.
        float minX = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY;
        float top = Float.POSITIVE_INFINITY, feet = Float.NEGATIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;
        double perTexel = 0, weight = 0;
        List<Quad> kept = new ArrayList<>();
        // A quad with any non-finite position is dropped entirely; its texture coordinates are not
        // checked here.
        for (Quad q : quads) {
            boolean ok = true;
            for (int c = 0; c < 4 && ok; c++) {
                ok = Float.isFinite(q.c[c * 5]) && Float.isFinite(q.c[c * 5 + 1]) && Float.isFinite(q.c[c * 5 + 2]);
            }
            if (!ok) {
                continue;
            }
            kept.add(q);
            for (int c = 0; c < 4; c++) {
                float x = q.c[c * 5], y = q.c[c * 5 + 1], z = q.c[c * 5 + 2];
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                // top takes the smallest y and feet the largest, so the map's height is feet minus
                // top.
                top = Math.min(top, y);
                feet = Math.max(feet, y);
                minZ = Math.min(minZ, z);
                maxZ = Math.max(maxZ, z);
            }
            // World length against texel length along the first two edges of
            // each quad.
            for (int c = 0; c < 2; c++) {
                // Only edges corner0 to corner1 and corner1 to corner2 are sampled for the texel
                // size.
                int a = c, b = c + 1;
                float dl = dist(q.c, a, b);
                // Texture deltas are scaled to texels: a u span of 0.125 on a map 64 wide is 8
                // texels.
                float du = (q.c[b * 5 + 3] - q.c[a * 5 + 3]) * w;
                float dv = (q.c[b * 5 + 4] - q.c[a * 5 + 4]) * h;
                float tl = (float) Math.sqrt(du * du + dv * dv);
                // Edges under half a texel or with almost no world length are skipped, so they
                // cannot skew the ratio.
                if (tl > 0.5f && dl > 1e-6f) {
                    perTexel += dl;
                    weight += tl;
                }
            }
        }
        // No map is built when every quad was dropped or when all kept corners share one y, since
        // the placement math divides by height.
        if (kept.isEmpty() || !(feet > top)) {
            return null;
        }
        // unit is the total world length over the total texel length, a mean weighted by length.
        // Example: edges of 0.5 and 0.25 world units spanning 8 and 4 texels give 0.75 / 12 =
        // 0.0625. With no usable edge it falls back to one thirty-second of the height.
        float unit = weight > 0 ? (float) (perTexel / weight) : (feet - top) / 32f;

        // The floor of 1e-5 keeps cell and the distance limits built from unit above zero.
        TexelMap m = new TexelMap(w, h, kept, new float[]{minX, maxX, top, feet, minZ, maxZ}, Math.max(1e-5f, unit));
        for (Quad q : kept) {
            // Corners 0, 1, 2 and 0, 2, 3 split the quad along its 0 to 2 diagonal. The first quad
            // to reach a texel owns its first layer, so list order decides which one owns a shared
            // texel.
            triangle(m, q, 0, 1, 2);
            triangle(m, q, 0, 2, 3);
        }
        // A map with no covered texel is of no use.
        if (m.count() == 0) {
            return null;
        }
        // Indexing runs last because it reads both finished layers.
        m.index();
        return m;
    }

    /** A map possibly widened into stacked copies, with the copy each part was given. */
    public record Atlas(TexelMap map, int copies, int[] copyOfPart) {
    }

    /**
     * Rasterizes the quads, giving parts that share texels their own copy of
     * the map. The copies are stacked vertically, so the map becomes that many
     * times taller.
     */
    @Nullable
    public static Atlas atlas(int w, int h, List<Quad> quads) {
        // parts ends up as one more than the highest tag, so tags are used directly as 0-based
        // indices into foot and copy.
        int parts = 0;
        for (Quad q : quads) {
            // One negative tag anywhere turns off per-part handling for the whole list, and the
            // returned copyOfPart is then empty.
            if (q.part < 0) {
                // untagged quads: one flat map
                TexelMap flat = rasterize(w, h, quads);
                return flat == null ? null : new Atlas(flat, 1, new int[0]);
            }
            parts = Math.max(parts, q.part + 1);
        }
        // Footprint of each part in texel space.
        BitSet[] foot = new BitSet[parts];
        // Each part gets a bitset over the w by h texels, filled from its quads below.
        for (int p = 0; p < parts; p++) {
            foot[p] = new BitSet(w * h);
        }
        for (Quad q : quads) {
            // The footprint is each quad's uv bounding rectangle, not its exact triangles, so a
            // slanted quad also claims the corners of its rectangle.
            float u0 = Float.MAX_VALUE, u1 = -Float.MAX_VALUE, v0 = Float.MAX_VALUE, v1 = -Float.MAX_VALUE;
            for (int k = 0; k < 4; k++) {
                u0 = Math.min(u0, q.c[k * 5 + 3] * w);
                u1 = Math.max(u1, q.c[k * 5 + 3] * w);
                v0 = Math.min(v0, q.c[k * 5 + 4] * h);
                v1 = Math.max(v1, q.c[k * 5 + 4] * h);
            }
            // A quad with zero uv width or height adds nothing to its part's footprint.
            if (u1 <= u0 || v1 <= v0) {
                continue;
            }
            int fx0 = Math.max(0, (int) Math.floor(u0)), fx1 = Math.min(w - 1, (int) Math.ceil(u1));
            int fy0 = Math.max(0, (int) Math.floor(v0)), fy1 = Math.min(h - 1, (int) Math.ceil(v1));
            for (int y = fy0; y <= fy1; y++) {
                for (int x = fx0; x <= fx1; x++) {
                    // Strictly interior, so a part that merely abuts another
                    // does not count as overlapping it.
                    if (x + .5f > u0 && x + .5f < u1 && y + .5f > v0 && y + .5f < v1) {
                        foot[q.part].set(y * w + x);
                    }
                }
            }
        }
        // Each part takes the lowest copy not used by an earlier part it
        // overlaps.
        int[] copy = new int[parts];
        int copies = 1;
        // Example: if parts 0 and 1 overlap and part 2 overlaps only part 0, then part 0 takes
        // copy 0, part 1 copy 1 and part 2 copy 1, so copies is 2. Parts are handled in index
        // order, and the count of copies depends on that order.
        for (int p = 0; p < parts; p++) {
            BitSet taken = new BitSet();
            for (int o = 0; o < p; o++) {
                if (foot[o].intersects(foot[p])) {
                    taken.set(copy[o]);
                }
            }
            copy[p] = taken.nextClearBit(0);
            copies = Math.max(copies, copy[p] + 1);
        }
        // With no overlap the quads are rasterized unchanged, but copyOfPart is still returned,
        // with every entry 0.
        if (copies == 1) {
            TexelMap flat = rasterize(w, h, quads);
            return flat == null ? null : new Atlas(flat, 1, copy);
        }
        // Each copy takes its own horizontal band of the taller map: v is shifted by the copy
        // number and divided by the number of copies. Example with two copies: v = 0.25 on copy 1
        // becomes (0.25 + 1) / 2 = 0.625.
        List<Quad> moved = new ArrayList<>(quads.size());
        for (Quad q : quads) {
            // The corners are cloned so the caller's quads keep their original uv.
            float[] c = q.c.clone();
            for (int k = 0; k < 4; k++) {
                c[k * 5 + 4] = (c[k * 5 + 4] + copy[q.part]) / copies;
            }
            // The stored normal is already unit length, so the constructor leaves it as it is.
            moved.add(new Quad(c, q.nx, q.ny, q.nz, q.part));
        }
        // The height is multiplied by the number of copies, so each band keeps the original texel
        // density.
        TexelMap map = rasterize(w, h * copies, moved);
        return map == null ? null : new Atlas(map, copies, copy);
    }

    /** Widens a mask by stacking it {@code copies} times. */
    public static boolean[] tiled(boolean[] values, int copies) {
        // Repeats the whole array end to end, so a w by h mask lines up with the bands of an atlas
        // built with the same number of copies. With zero copies the result is empty.
        boolean[] out = new boolean[values.length * copies];
        for (int k = 0; k < copies; k++) {
            System.arraycopy(values, 0, out, k * values.length, values.length);
        }
        return out;
    }

    /** As {@link #tiled(boolean[], int)} for int values. */
    public static int[] tiled(int[] values, int copies) {
        // Same layout as the boolean form.
        int[] out = new int[values.length * copies];
        for (int k = 0; k < copies; k++) {
            System.arraycopy(values, 0, out, k * values.length, values.length);
        }
        return out;
    }

    /**
     * Distance between corners a and b, read at the stride of five floats per corner.
     */
    private static float dist(float[] q, int a, int b) {
        float dx = q[b * 5] - q[a * 5];
        float dy = q[b * 5 + 1] - q[a * 5 + 1];
        float dz = q[b * 5 + 2] - q[a * 5 + 2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Scans the triangle's texel bounding box, tests each texel centre with barycentric weights
     * from the uv corners, and reuses the same weights to interpolate the model-space position
     * written for that texel.
     */
    private static void triangle(TexelMap m, Quad q, int a, int b, int c) {
        float[] k = q.c;
        int w = m.w, h = m.h;
        float ua = k[a * 5 + 3] * w, va = k[a * 5 + 4] * h;
        float ub = k[b * 5 + 3] * w, vb = k[b * 5 + 4] * h;
        float uc = k[c * 5 + 3] * w, vc = k[c * 5 + 4] * h;
        // Twice the signed uv area; its sign follows the winding, and dividing by it keeps the
        // weights right for either winding.
        float area = (ub - ua) * (vc - va) - (uc - ua) * (vb - va);
        // Triangles under 1e-6 square texels, or with NaN uv, are skipped.
        if (!(Math.abs(area) > 1e-6f)) {
            return;
        }
        int x0 = Math.max(0, (int) Math.floor(Math.min(ua, Math.min(ub, uc))));
        // The bounds are clamped to the map, so uv outside 0 to 1 is cut off rather than wrapped.
        int x1 = Math.min(w - 1, (int) Math.ceil(Math.max(ua, Math.max(ub, uc))));
        int y0 = Math.max(0, (int) Math.floor(Math.min(va, Math.min(vb, vc))));
        int y1 = Math.min(h - 1, (int) Math.ceil(Math.max(va, Math.max(vb, vc))));
        // Each texel is judged by the point in its middle.
        float eps = 1e-4f;
        for (int y = y0; y <= y1; y++) {
            float py = y + 0.5f;
            for (int x = x0; x <= x1; x++) {
                float px = x + 0.5f;
                float wb = ((px - ua) * (vc - va) - (uc - ua) * (py - va)) / area;
                float wc = ((ub - ua) * (py - va) - (px - ua) * (vb - va)) / area;
                float wa = 1f - wb - wc;
                // The 1e-4 tolerance lets texel centres that lie on the shared diagonal fall
                // inside both triangles, so no texel is lost between them.
                if (wa < -eps || wb < -eps || wc < -eps) {
                    continue;
                }
                float bx = wa * k[a * 5] + wb * k[b * 5] + wc * k[c * 5];
                float by = wa * k[a * 5 + 1] + wb * k[b * 5 + 1] + wc * k[c * 5 + 1];
                float bz = wa * k[a * 5 + 2] + wb * k[b * 5 + 2] + wc * k[c * 5 + 2];
                // Positions that come out non-finite are not written, so a texel never holds a
                // half-valid entry.
                if (!Float.isFinite(bx) || !Float.isFinite(by) || !Float.isFinite(bz)) {
                    continue;
                }
                int i = y * w + x;
                // The first triangle to reach a texel claims the first layer; later ones can only
                // add a second layer.
                if (Float.isNaN(m.x1[i])) {
                    m.x1[i] = bx;
                    m.y1[i] = by;
                    m.z1[i] = bz;
                    m.nx1[i] = q.nx;
                    m.ny1[i] = q.ny;
                    m.nz1[i] = q.nz;
                } else {
                    // Two surfaces answer for this texel. If they lie apart or
                    // face different ways, the second one is kept in the second
                    // layer; otherwise the first one stands for both.
                    float dx = m.x1[i] - bx, dy = m.y1[i] - by, dz = m.z1[i] - bz;
                    // Apart means more than 1.5 texel lengths away, or normals whose dot product
                    // is under 0.5, that is, more than 60 degrees between them. Example: with unit
                    // 0.0625 the distance limit is 0.09375, so a back face 0.125 away counts as
                    // apart.
                    boolean apart = dx * dx + dy * dy + dz * dz > (m.unit * 1.5f) * (m.unit * 1.5f)
                            || m.nx1[i] * q.nx + m.ny1[i] * q.ny + m.nz1[i] * q.nz < 0.5f;
                    // Only one second surface is kept; a third surface reaching the same texel is
                    // dropped.
                    if (apart && (m.x2 == null || Float.isNaN(m.x2[i]))) {
                        // All six second-layer arrays are allocated together on first need, so
                        // testing x2 for null covers all of them.
                        if (m.x2 == null) {
                            int n = w * h;
                            m.x2 = filled(n);
                            m.y2 = filled(n);
                            m.z2 = filled(n);
                            m.nx2 = new float[n];
                            m.ny2 = new float[n];
                            m.nz2 = new float[n];
                        }
                        m.x2[i] = bx;
                        m.y2[i] = by;
                        m.z2[i] = bz;
                        m.nx2[i] = q.nx;
                        m.ny2[i] = q.ny;
                        m.nz2[i] = q.nz;
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // The swept cast
    // ---------------------------------------------------------------------

    /**
     * Where a cast ended on the skin: the point, the direction out of the
     * face, the interpolated uv and the index of the quad.
     */
    public record Hit(float x, float y, float z, float nx, float ny, float nz, float u, float v, int quad) {
        /**
         * Clamps the result, so u = 1 maps to the last column instead of one past it; with w = 64
         * it gives 63.
         */
        public int texelX(int w) {
            return Math.max(0, Math.min(w - 1, (int) Math.floor(u * w)));
        }

        public int texelY(int h) {
            return Math.max(0, Math.min(h - 1, (int) Math.floor(v * h)));
        }
    }

    /**
     * Casts a ray against the map's quads and returns the closest hit within
     * {@code reach}.
     */
    @Nullable
    public static Hit cast(TexelMap map, float ox, float oy, float oz, float dx, float dy, float dz,
            @Nullable IntPredicate parts, float reach) {
        // Casts against the map's kept quads, so hit.quad indexes map.quads.
        return cast(map.quads, ox, oy, oz, dx, dy, dz, parts, reach);
    }

    /** As {@link #cast(TexelMap, float, float, float, float, float, float, IntPredicate, float)}, over the given quads. */
    @Nullable
    public static Hit cast(List<Quad> quads, float ox, float oy, float oz, float dx, float dy, float dz,
            @Nullable IntPredicate parts, float reach) {
        // A NaN near turns off the preference, so the closest hit within reach wins.
        return cast(quads, ox, oy, oz, dx, dy, dz, parts, reach, Float.NaN);
    }

    /**
     * With a finite {@code near}, prefers hits at or beyond {@code near - slack}
     * along the ray, taking the closest of those; hits before it rank last.
     */
    @Nullable
    public static Hit cast(List<Quad> quads, float ox, float oy, float oz, float dx, float dy, float dz,
            @Nullable IntPredicate parts, float reach, float near, float slack) {
        return castFrom(quads, ox, oy, oz, dx, dy, dz, parts, reach, near, slack);
    }

    /** As the cast above with no slack. */
    @Nullable
    public static Hit cast(List<Quad> quads, float ox, float oy, float oz, float dx, float dy, float dz,
            @Nullable IntPredicate parts, float reach, float near) {
        return castFrom(quads, ox, oy, oz, dx, dy, dz, parts, reach, near, 0f);
    }

    /**
     * Tests every quad in turn, with no spatial index: the ray is intersected with the quad's
     * plane, and the point is then checked against the quad's two triangles. The rank decides
     * which hit is kept.
     */
    @Nullable
    private static Hit castFrom(List<Quad> quads, float ox, float oy, float oz, float dx, float dy, float dz,
            @Nullable IntPredicate parts, float reach, float near, float slack) {
        // nearest means a hit beyond near is preferred; it is true only for a finite near.
        boolean nearest = Float.isFinite(near);
        // Hits before this distance are ranked after every hit past it.
        float from = near - Math.max(0f, slack);
        // With no preference, reach is the starting bound, so hits past it are ignored; with a
        // preference, every hit within reach can compete.
        float best = nearest ? Float.MAX_VALUE : reach;
        Hit hit = null;
        for (int qi = 0; qi < quads.size(); qi++) {
            var q = quads.get(qi);
            if (parts != null && !parts.test(q.part)) {
                continue;
            }
            // Rays almost parallel to the plane are skipped. The sign of den is not checked, so
            // both front and back faces can be hit.
            float den = q.nx * dx + q.ny * dy + q.nz * dz;
            if (Math.abs(den) < 1e-7f) {
                continue;
            }
            float[] k = q.c;
            // t is the parameter along the ray to the plane through corner 0; it equals distance
            // only when the direction has unit length.
            float t = ((k[0] - ox) * q.nx + (k[1] - oy) * q.ny + (k[2] - oz) * q.nz) / den;
            // The negated test also drops a NaN t.
            if (!(t >= 0) || t >= reach) {
                continue;
            }
            // Hits before from are ranked past four times reach, so any hit beyond from beats
            // them, and among the early hits the one closest to from wins. Example: with reach 10
            // and from 5, hits at 3 and 8 rank 42 and 8, so the hit at 8 is kept.
            float rank = !nearest ? t : (t >= from ? t : reach * 4f + (from - t));
            // Checking the rank before inQuad skips the inside test for hits that could not win.
            if (rank >= best) {
                continue;
            }
            float px = ox + dx * t, py = oy + dy * t, pz = oz + dz * t;
            float[] uv = inQuad(k, px, py, pz, q);
            if (uv != null) {
                best = rank;
                hit = new Hit(px, py, pz, q.nx, q.ny, q.nz, uv[0], uv[1], qi);
            }
        }
        return hit;
    }

    @Nullable
    static float[] inQuad(float[] k, float px, float py, float pz, Quad q) {
        // Tries both triangles of the quad.
        float[] r = inTriangle(k, 0, 1, 2, px, py, pz, q);
        return r != null ? r : inTriangle(k, 0, 2, 3, px, py, pz, q);
    }

    /**
     * Projects the point and the triangle onto two axes, then uses 2D barycentric weights both to
     * test containment and to interpolate uv from the corners.
     */
    @Nullable
    private static float[] inTriangle(float[] k, int a, int b, int c, float px, float py, float pz, Quad q) {
        // Drop the axis the face normal names most strongly.
        float ax = Math.abs(q.nx), ay = Math.abs(q.ny), az = Math.abs(q.nz);
        // Example: for the normal (0.2, 0.9, 0.3), y is largest, so i0 = 0, i1 = 2 and the test
        // runs in the x-z plane.
        int i0, i1;
        if (ax >= ay && ax >= az) {
            i0 = 1;
            i1 = 2;
        } else if (ay >= az) {
            i0 = 0;
            i1 = 2;
        } else {
            i0 = 0;
            i1 = 1;
        }
        // i0 is never 2 and i1 is never 0, so these two choices are enough to pick the matching
        // point coordinates.
        float p0 = i0 == 0 ? px : py, p1 = i1 == 1 ? py : pz;
        float a0 = k[a * 5 + i0], a1 = k[a * 5 + i1];
        float b0 = k[b * 5 + i0], b1 = k[b * 5 + i1];
        float c0 = k[c * 5 + i0], c1 = k[c * 5 + i1];
        float area = (b0 - a0) * (c1 - a1) - (c0 - a0) * (b1 - a1);
        // A triangle seen edge-on in the chosen plane has no area and is reported as missed.
        if (Math.abs(area) < 1e-12f) {
            return null;
        }
        float wb = ((p0 - a0) * (c1 - a1) - (c0 - a0) * (p1 - a1)) / area;
        float wc = ((b0 - a0) * (p1 - a1) - (p0 - a0) * (b1 - a1)) / area;
        float wa = 1f - wb - wc;
        float eps = 1e-4f;
        if (wa < -eps || wb < -eps || wc < -eps) {
            return null;
        }
        // The uv is interpolated without clamping, so it can lie up to the tolerance outside the
        // corners' range; Hit.texelX and texelY clamp it.
        return new float[]{
                wa * k[a * 5 + 3] + wb * k[b * 5 + 3] + wc * k[c * 5 + 3],
                wa * k[a * 5 + 4] + wb * k[b * 5 + 4] + wc * k[c * 5 + 4],
        };
    }

    // ---------------------------------------------------------------------
    // The splats that go on
    // ---------------------------------------------------------------------

    /**
     * One splat once it has been laid down on the skin, carrying the point it
     * struck, the direction it travelled along the surface and the direction
     * it runs down.
     */
    public static final class Resolved {
        /**
         * The struck point, used in reach() as the centre the ellipse, drip and distances are
         * measured from.
         */
        public float x, y, z;
        /**
         * Normal of the struck face, copied from the hit.
         */
        public float nx, ny, nz;
        /**
         * Unit travel direction along the surface, left at zero with stretch 1 when the splat
         * strikes almost square-on.
         */
        public float tx, ty, tz, stretch = 1f;
        /**
         * Unit down direction along the surface and the drip length in world units; both stay zero
         * when down lies almost along the normal.
         */
        public float gx, gy, gz, run;
        /**
         * Radius in world units, at least half a texel length.
         */
        public float radius;
        /**
         * Index of the struck quad in map.quads; -1 until the splat is laid.
         */
        public int quad = -1;
        /**
         * The full drip length, set even when no downhill direction on the surface was found.
         */
        public float runMax;
        /**
         * The full down direction, straight along +y unless lay is given a usable one.
         */
        public float downX, downY = 1f, downZ;
        /**
         * When set, the trail takes the place of the drip in reach().
         */
        @Nullable
        public SkinRun.Trail trail;
        @Nullable
        public Supplier<float[]> downNow;
        /**
         * 24-bit RGB, with the alpha byte stripped in lay.
         */
        public int colour;
        public float amount;
        /**
         * Times on the same clock as the now passed to visible and dryness: stamp is when the
         * splat lands and wet is when drying starts.
         */
        public long stamp, wet;
        public int kind;
        public int seed;

        /**
         * Scales the amount by SplatMath.fade of the elapsed time, drops results under 0.05 and
         * caps the rest at 1.
         */
        public float visible(long now) {
            // Nothing shows without an amount or before the splat lands.
            if (!(amount > 0) || stamp > now + 200L) {
                return 0f;
            }
            float v = amount * SplatMath.fade(now - stamp);
            return v < 0.05f ? 0f : Math.min(1f, v);
        }

        /**
         * How far the splat has dried, rising from 0 toward 1 since it was wet.
         */
        public float dryness(long now) {
            // Approaches 1 exponentially with a time constant of 2400: it is about 0.63 after 2400
            // and about 0.86 after 4800. A wet time in the future clamps the elapsed time to 0 and
            // gives 0.
            return (float) (1 - Math.exp(-Math.max(0, now - wet) / 2400.0));
        }
    }

    /**
     * Turns a splat into a resolved bead against the rest pose, or null when
     * it hits no skin.
     */
    @Nullable
    public static Resolved resolve(TexelMap map, SplatMath.Splat s, float bbW, float bbH, @Nullable IntPredicate parts) {
        return resolve(map, s, bbW, bbH, parts, null);
    }

    /**
     * Resolves one splat to a bead on the skin. {@code frame} is the pose the
     * splat is placed in; with null the splat is placed against the map's
     * extents.
     */
    @Nullable
    public static Resolved resolve(TexelMap map, SplatMath.Splat s, float bbW, float bbH, @Nullable IntPredicate parts,
                                   @Nullable Matrix4f frame) {
        // Calls anchor with no posed quads, so the cast always runs against the rest quads.
        var a = anchor(map, null, null, s, bbW, bbH, parts, frame);
        return a == null ? null : a.lay(map, s);
    }

    /**
     * Where a splat struck, with the direction it travelled and the down
     * direction, both in the map's rest space.
     */
    public record Anchor(Hit hit, float dx, float dy, float dz,
                         float downX, float downY, float downZ) {
        /**
         * Lays the splat out at this anchor.
         */
        public Resolved lay(TexelMap map, SplatMath.Splat s) {
            // The seed is the float bits of a weighted sum of the splat's placement and size, so
            // the same splat always gets the same ragged edge.
            return SkinPaint.lay(map, hit, dx, dy, dz, downX, downY, downZ, s.size,
                    s.speed, s.run, s.colour, s.amount, s.stamp, s.wet, s.kind,
                    Float.floatToIntBits(s.h * 31 + s.side * 17 + s.depth * 7 + s.size));
        }
    }

    /**
     * Finds where a splat strikes, against the map's extents.
     */
    @Nullable
    public static Anchor anchor(TexelMap map, @Nullable List<Quad> posed, @Nullable Matrix4f[] back,
                                SplatMath.Splat s, float bbW, float bbH, @Nullable IntPredicate parts) {
        return anchor(map, posed, back, s, bbW, bbH, parts, null);
    }

    /**
     * Finds where a splat strikes. When {@code posed} and {@code back} are
     * given, the cast runs against the posed quads and the hit is brought back
     * into rest space through the inverse matrices.
     */
    @Nullable
    public static Anchor anchor(TexelMap map, @Nullable List<Quad> posed, @Nullable Matrix4f[] back,
                                SplatMath.Splat s, float bbW, float bbH, @Nullable IntPredicate parts,
                                @Nullable Matrix4f frame) {
        // Cleared on every call, so it only ever describes the latest anchor call.
        lastNearest = false;
        if (frame != null) {
            // The point and the direction are carried through the frame.
            float hw = Math.max(0.025f, bbW * 0.5f);
            float hh = Math.max(0.05f, bbH);
            var e = frame.transformPosition(new Vector3f(s.side * hw, s.h * hh, s.depth * hw));
            var d = frame.transformDirection(new Vector3f(s.dx, s.dy, s.dz));
            if (!e.isFinite() || !(d.lengthSquared() > 1e-12f) || !d.isFinite()) {
                return null;
            }
            d.normalize();
            float sx = map.maxX - map.minX, sy = map.feet - map.top, sz = map.maxZ - map.minZ;
            // Reach is 1.5 times the summed extents plus four texels, longer than any straight
            // line across the map's bounds.
            float reach = (sx + sy + sz) * 1.5f + map.unit * 4f;
            // Kind 1 sets nearest, and castAt then prefers hits at or beyond the start point
            // itself.
            var a = castAt(map, posed, back, e.x, e.y, e.z, d.x, d.y, d.z, parts, reach,
                    s.kind == 1);
            if (a != null) {
                return a;
            }
            // Fall back to a horizontal cast toward the centre.
            float tx = -e.x, tz = -e.z;
            float tl = (float) Math.sqrt(tx * tx + tz * tz);
            // Skipped when the start point is within a quarter texel of the vertical axis through
            // the origin, where no horizontal direction toward it exists.
            if (tl > map.unit * 0.25f) {
                a = castAt(map, posed, back, e.x, e.y, e.z, tx / tl, 0, tz / tl, parts, reach, false);
                if (a != null) {
                    lastNearest = true;
                    return a;
                }
            }
            return null;
        }
        float sx = map.maxX - map.minX, sy = map.feet - map.top, sz = map.maxZ - map.minZ;
        // side and depth in -1 to 1 span minX to maxX and minZ to maxZ, and h counts up from the
        // feet. Example: side 0 with minX -0.3 and maxX 0.3 gives ex = 0, and h 0.5 with top 0 and
        // feet 2 gives ey = 1.
        float ex = map.minX + (s.side + 1f) * 0.5f * sx;
        float ey = map.feet - s.h * sy;
        float ez = map.minZ + (s.depth + 1f) * 0.5f * sz;
        // The direction is given in fractions of the bounding box, so it is
        // scaled into the map's extents like the point is.
        float w = Math.max(0.05f, bbW), hh = Math.max(0.05f, bbH);
        // dy is negated because h counts up from the feet while y grows toward them.
        float dx = s.dx * sx / w, dy = -s.dy * sy / hh, dz = s.dz * sz / w;
        float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero or NaN direction gives no ray to cast.
        if (!(l > 1e-6f)) {
            return null;
        }
        dx /= l;
        dy /= l;
        dz /= l;
        // The ray starts far enough back to clear the whole body.
        float reach = (sx + sy + sz) * 1.5f + map.unit * 4f;
        return castAt(map, posed, back, ex, ey, ez, dx, dy, dz, parts, reach, false);
    }

    /**
     * Starts the ray reach behind the entry point and lets it run three times reach, so it crosses
     * the whole body from outside. With nearest, near equals reach, the distance back to the entry
     * point, so hits from there onward win, with 1.5 texels of slack.
     */
    @Nullable
    private static Anchor castAt(TexelMap map, @Nullable List<Quad> posed, @Nullable Matrix4f[] back,
                                 float ex, float ey, float ez, float dx, float dy, float dz,
                                 @Nullable IntPredicate parts, float reach, boolean nearest) {
        float near = nearest ? reach : Float.NaN;
        // The posed list is used only when it matches the rest list one to one, because p.quad()
        // indexes map.quads and back as well.
        if (posed != null && back != null && posed.size() == map.quads.size()) {
            var p = cast(posed, ex - dx * reach, ey - dy * reach, ez - dz * reach,
                    dx, dy, dz, parts, reach * 3f, near, map.unit * 1.5f);
            if (p != null) {
                var m = back[p.quad()];
                var rest = map.quads.get(p.quad());
                // A quad with no matrix was not moved, so the posed hit is kept with the rest
                // normal and a down of +y.
                if (m == null) {
                    return new Anchor(new Hit(p.x(), p.y(), p.z(), rest.nx, rest.ny, rest.nz,
                            p.u(), p.v(), p.quad()), dx, dy, dz, 0f, 1f, 0f);
                }
                // The hit point, the travel direction and +y are carried back through the inverse,
                // so down in rest space reflects how the part is turned.
                var at = m.transformPosition(new Vector3f(p.x(), p.y(), p.z()));
                var way = m.transformDirection(new Vector3f(dx, dy, dz));
                var down = m.transformDirection(new Vector3f(0, 1, 0));
                // If any transform comes out degenerate, control falls through to the rest-pose
                // cast below.
                if (at.isFinite() && way.lengthSquared() > 1e-12f && down.lengthSquared() > 1e-12f) {
                    way.normalize();
                    down.normalize();
                    return new Anchor(new Hit(at.x, at.y, at.z, rest.nx, rest.ny, rest.nz,
                            p.u(), p.v(), p.quad()), way.x, way.y, way.z, down.x, down.y, down.z);
                }
            }
        }
        // Rest-pose cast, reached when no posed quads are given or the posed cast found nothing
        // usable.
        var hit = cast(map.quads, ex - dx * reach, ey - dy * reach, ez - dz * reach,
                dx, dy, dz, parts, reach * 3f, near, map.unit * 1.5f);
        return hit == null ? null : new Anchor(hit, dx, dy, dz, 0f, 1f, 0f);
    }

    /**
     * Carries every quad through its part's matrix and stores the inverse of
     * that matrix in {@code back}, or null where the quad has no matrix and is
     * kept as it is.
     */
    public static List<Quad> posed(TexelMap map, Matrix4f[] now, Matrix4f[] back) {
        // back must be at least as long as map.quads, since every index is written, with null for
        // unmoved quads.
        List<Quad> out = new ArrayList<>(map.quads.size());
        var p = new Vector3f();
        for (int qi = 0; qi < map.quads.size(); qi++) {
            var q = map.quads.get(qi);
            // Tags outside the range of now are treated like parts with no matrix.
            var m = q.part >= 0 && q.part < now.length ? now[q.part] : null;
            if (m == null) {
                out.add(q);
                back[qi] = null;
                continue;
            }
            float[] c = q.c.clone();
            for (int k = 0; k < 4; k++) {
                m.transformPosition(p.set(c[k * 5], c[k * 5 + 1], c[k * 5 + 2]));
                c[k * 5] = p.x;
                c[k * 5 + 1] = p.y;
                c[k * 5 + 2] = p.z;
            }
            // The normal goes through transformDirection, which ignores translation; the Quad
            // constructor renormalizes it.
            var n = m.transformDirection(new Vector3f(q.nx, q.ny, q.nz));
            out.add(new Quad(c, n.x, n.y, n.z, q.part));
            // The inverse is taken on a copy, leaving the caller's matrix unchanged.
            back[qi] = new Matrix4f(m).invert();
        }
        return out;
    }

    /**
     * Lays a splat against the skin standing at rest, casting from far enough
     * back to clear the whole body.
     */
    @Nullable
    static Resolved resolveAtRest(TexelMap map, SplatMath.Splat s, float bbW, float bbH, @Nullable IntPredicate parts) {
        // Places the splat and scales its direction as anchor does without a frame, but casts with
        // no near preference and lays it with a down of +y.
        float sx = map.maxX - map.minX, sy = map.feet - map.top, sz = map.maxZ - map.minZ;
        float ex = map.minX + (s.side + 1f) * 0.5f * sx;
        float ey = map.feet - s.h * sy;
        float ez = map.minZ + (s.depth + 1f) * 0.5f * sz;
        float w = Math.max(0.05f, bbW), hh = Math.max(0.05f, bbH);
        float dx = s.dx * sx / w, dy = -s.dy * sy / hh, dz = s.dz * sz / w;
        float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (!(l > 1e-6f)) {
            return null;
        }
        dx /= l;
        dy /= l;
        dz /= l;
        float back = (sx + sy + sz) * 1.5f + map.unit * 4f;
        var hit = cast(map, ex - dx * back, ey - dy * back, ez - dz * back, dx, dy, dz,
                parts, back * 3f);
        if (hit == null) {
            return null;
        }
        return lay(map, hit, dx, dy, dz, 0f, 1f, 0f, s.size, s.speed, s.run, s.colour, s.amount,
                s.stamp, s.wet, s.kind,
                Float.floatToIntBits(s.h * 31 + s.side * 17 + s.depth * 7 + s.size));
    }

    /**
     * Copies the point and face normal from the hit, projects the travel and down directions onto
     * the surface to shape the ellipse and the drip, and turns the size and run, given in texels,
     * into world lengths through unit.
     */
    public static Resolved lay(TexelMap map, Hit hit, float dx, float dy, float dz,
                               float downX, float downY, float downZ,
                               float size, float speed, float run, int colour, float amount, long stamp, long wet, int kind, int seed) {
        var r = new Resolved();
        r.x = hit.x();
        r.y = hit.y();
        r.z = hit.z();
        r.nx = hit.nx();
        r.ny = hit.ny();
        r.nz = hit.nz();
        // The travel direction projected onto the surface; a glancing splat
        // is stretched along it.
        float dn = dx * r.nx + dy * r.ny + dz * r.nz;
        float tx = dx - dn * r.nx, ty = dy - dn * r.ny, tz = dz - dn * r.nz;
        float tl = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
        // Below 0.15 the travel is close to square-on and the splat stays round. Example: tl 0.5
        // and speed 0.4 give a stretch of 1 + min(3, 0.4 * 5 * 0.5) = 2.
        if (tl > 0.15f) {
            r.tx = tx / tl;
            r.ty = ty / tl;
            r.tz = tz / tl;
            r.stretch = 1f + Math.min(3f, Math.max(0f, speed) * 5f * tl);
        }
        // The down direction projected onto the surface, which a run follows.
        float gn = downX * r.nx + downY * r.ny + downZ * r.nz;
        float gx = downX - gn * r.nx, gy = downY - gn * r.ny, gz = downZ - gn * r.nz;
        float gl = (float) Math.sqrt(gx * gx + gy * gy + gz * gz);
        // A down almost along the normal leaves g and run at zero, so reach() draws no drip.
        if (gl > 0.3f) {
            r.gx = gx / gl;
            r.gy = gy / gl;
            r.gz = gz / gl;
            // Example: a run of 4 with unit 0.0625 gives 0.25 world units.
            r.run = Math.max(0f, run) * map.unit;
        }
        // The radius floors at half a texel. Example: size 3 with unit 0.0625 gives 0.1875.
        r.radius = Math.max(0.5f, size) * map.unit;
        r.quad = hit.quad();
        // Unlike run, runMax is set even when no downhill direction was found.
        r.runMax = Math.max(0f, run) * map.unit;
        float dl = (float) Math.sqrt(downX * downX + downY * downY + downZ * downZ);
        // A zero or non-finite down leaves the default (0, 1, 0).
        if (dl > 1e-6f && Float.isFinite(dl)) {
            r.downX = downX / dl;
            r.downY = downY / dl;
            r.downZ = downZ / dl;
        }
        // The alpha byte is dropped, keeping 24-bit RGB.
        r.colour = colour & 0xffffff;
        r.amount = amount;
        r.stamp = stamp;
        r.wet = wet;
        r.kind = kind;
        r.seed = seed;
        return r;
    }

    // ---------------------------------------------------------------------
    // Painting
    // ---------------------------------------------------------------------

    /**
     * Paints every landed splat into {@code out} and returns how many texels
     * were painted. Writes the whole buffer, every call.
     */
    public static int paint(TexelMap map, @Nullable boolean[] skin, List<Resolved> splats, long now, @Nullable Integer forced, int[] out) {
        // Forwards with no skin colour and drag off.
        return paint(map, skin, null, splats, now, forced, false, out);
    }

    /**
     * Each texel gathers the weight, colour and dryness of the splats that
     * reach it; texels whose total weight reaches {@link #SHOWS_AT} are
     * shaded and written, the rest are cleared. {@code skin}, when given,
     * limits which texels can be painted, and {@code skinRgb} passes the
     * skin's own colour to the shading.
     */
    public static int paint(TexelMap map, @Nullable boolean[] skin, @Nullable int[] skinRgb, List<Resolved> splats,
                            long now, @Nullable Integer forced, boolean drag, int[] out) {
        // Only the first w * h entries are cleared and written, so out may be longer than the map.
        int n = map.w * map.h;
        Arrays.fill(out, 0, n, 0);
        // The buffer is cleared before this return, so an empty list still leaves it blank.
        if (splats.isEmpty()) {
            return 0;
        }
        // The per-texel accumulators are new on each call, so nothing carries over between calls.
        float[] weight = new float[n];
        float[] r = new float[n], g = new float[n], b = new float[n];
        float[] dry = new float[n];
        float[] tone = new float[3];
        for (Resolved s : splats) {
            float vis = s.visible(now);
            if (vis <= 0f) {
                continue;
            }
            float d = s.dryness(now);
            // A forced colour replaces every splat's own colour, but dryness still tints it.
            SkinShade.dried(forced != null ? forced.intValue() : s.colour, d, tone);
            // The radius shrinks as the splat fades: at full visibility it is the whole radius,
            // and at visibility 0.25 it is 0.55 + 0.45 * 0.5 = 0.775 of it.
            float rad = s.radius * (0.55f + 0.45f * (float) Math.sqrt(vis));
            float len = rad * s.stretch;
            // A quad index out of range leaves struck null, which turns off the fold over the edge
            // in reach.
            Quad struck = s.quad >= 0 && s.quad < map.quads.size() ? map.quads.get(s.quad) : null;
            // The search radius covers the longest of ellipse, drip and trail, plus the radius and
            // two texels of margin.
            float reach = Math.max(len, Math.max(s.run, s.trail != null ? s.trail.length : 0f)) + rad
                    + map.unit * 2f;
            // Every grid cell the splat can reach.
            int lo0 = (int) Math.floor((s.x - reach) / map.cell), hi0 = (int) Math.floor((s.x + reach) / map.cell);
            int lo1 = (int) Math.floor((s.y - reach) / map.cell), hi1 = (int) Math.floor((s.y + reach) / map.cell);
            int lo2 = (int) Math.floor((s.z - reach) / map.cell), hi2 = (int) Math.floor((s.z + reach) / map.cell);
            for (int ix = lo0; ix <= hi0; ix++) {
                for (int iy = lo1; iy <= hi1; iy++) {
                    for (int iz = lo2; iz <= hi2; iz++) {
                        // Uses the same key packing as index(), so cells that hold no texels are
                        // skipped.
                        int[] cell = map.grid.get(TexelMap.key(ix, iy, iz));
                        if (cell == null) {
                            continue;
                        }
                        for (int code : cell) {
                            // The low bit picks the texel's second surface.
                            int i = code >> 1;
                            // skin is indexed by texel, so a masked texel blocks both of its
                            // layers.
                            if (skin != null && !skin[i]) {
                                continue;
                            }
                            boolean second = (code & 1) != 0;
                            float qx = second ? map.x2[i] : map.x1[i];
                            float qy = second ? map.y2[i] : map.y1[i];
                            float qz = second ? map.z2[i] : map.z1[i];
                            float mx = second ? map.nx2[i] : map.nx1[i];
                            float my = second ? map.ny2[i] : map.ny1[i];
                            float mz = second ? map.nz2[i] : map.nz1[i];
                            // A texel near several splats sums their weights, so overlapping
                            // splats can together pass SHOWS_AT where each alone would not.
                            float wgt = reach(s, map.unit, rad, len, vis, qx, qy, qz, mx, my, mz, i, struck);
                            if (!(wgt <= 0f)) {
                                // Colour and dryness are summed with the weight, so dividing by
                                // the total below gives weighted means.
                                weight[i] += wgt;
                                r[i] += wgt * tone[0];
                                g[i] += wgt * tone[1];
                                b[i] += wgt * tone[2];
                                dry[i] += wgt * d;
                            }
                        }
                    }
                }
            }
        }
        int painted = 0;
        float[] mean = new float[3];
        for (int i = 0; i < n; i++) {
            float wt = weight[i];
            // Texels under the threshold keep the 0 written at the start.
            if (wt >= SHOWS_AT) {
                mean[0] = r[i] / wt;
                mean[1] = g[i] / wt;
                mean[2] = b[i] / wt;
                // Only the first layer's neighbours are checked for the rim.
                boolean rim = rim(map, weight, i);
                // About one in thirteen wet texels glints.
                boolean glint = dry[i] / wt < 0.15f && noise(i, 4241) < 0.07692308f;
                // The glint test and the shade factor use different seeds, so the two choices draw
                // on different hash values for the same texel.
                float k = SkinShade.factor(wt, rim, glint, noise(i, 977), drag);
                // The skin colour is passed as -1 when no skin colours are given or the array is
                // too short.
                out[i] = SkinShade.texel(mean, k, wt,
                        skinRgb != null && i < skinRgb.length ? skinRgb[i] & 0xffffff : -1);
                painted++;
            }
        }
        return painted;
    }

    /**
     * Whether a texel borders a covered neighbour on the same-facing surface
     * that is not painted.
     */
    static boolean rim(TexelMap map, float[] weight, int i) {
        // Checks the four edge neighbours; those off the map, uncovered, or turned more than about
        // 25 degrees away are ignored, so a rim forms only against unpainted texels of the same
        // face.
        int x = i % map.w, y = i / map.w;
        float nx = map.nx1[i], ny = map.ny1[i], nz = map.nz1[i];
        for (int k = 0; k < 4; k++) {
            int xx = x + (k == 0 ? -1 : k == 1 ? 1 : 0), yy = y + (k == 2 ? -1 : k == 3 ? 1 : 0);
            if (xx < 0 || yy < 0 || xx >= map.w || yy >= map.h) {
                continue;
            }
            int j = yy * map.w + xx;
            if (Float.isNaN(map.x1[j])) {
                continue;
            }
            if (map.nx1[j] * nx + map.ny1[j] * ny + map.nz1[j] * nz < 0.9f) {
                continue;
            }
            if (weight[j] >= SHOWS_AT) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * How strongly a splat covers a point with the given surface normal: its
     * trail, its ragged ellipse and its drip, whichever is strongest.
     */
    static float reach(Resolved s, float unit, float rad, float len, float vis,
                       float qx, float qy, float qz, float mx, float my, float mz, int texel) {
        // Forwards with no struck face, which turns off the fold over the edge.
        return reach(s, unit, rad, len, vis, qx, qy, qz, mx, my, mz, texel, null);
    }

    static float reach(Resolved s, float unit, float rad, float len, float vis,
                       float qx, float qy, float qz, float mx, float my, float mz,
                       int texel, @Nullable Quad struck) {
        // strength runs from 0.45 for a barely visible splat up to 1 at full visibility.
        float strength = 0.45f + 0.55f * vis;
        float best = 0f;

        if (s.trail != null) {
            // The trail width is 0.6 of the radius in texels, held between 0.85 and 1.5. Example:
            // a radius of 3 texels gives 1.8, capped to 1.5.
            float wide = Math.min(1.5f, Math.max(0.85f, rad / unit * 0.6f));
            best = SkinRun.reach(s.trail, unit, wide, strength, qx, qy, qz, mx, my, mz);
        }

        float dx = qx - s.x, dy = qy - s.y, dz = qz - s.z;
        float facing = mx * s.nx + my * s.ny + mz * s.nz;
        float d2 = dx * dx + dy * dy + dz * dz;
        float dn, px, py, pz;
        // Points on a surface facing the splat, or very close to it, are
        // measured in the splat's plane. Points on a surface turned side-on
        // are taken only if they lie on the struck face, and are folded over
        // its edge.
        if (facing >= 0.35f || d2 <= unit * unit * 0.6f) {
            // Points more than 1.25 texel lengths off the splat's plane are ignored even on a
            // facing surface, so a parallel surface at another depth is not painted.
            if (Math.abs(dn = dx * s.nx + dy * s.ny + dz * s.nz) > unit * 1.25f) {
                return best;
            }
            // Removing the normal part of the offset flattens the point into the splat's plane.
            px = dx - dn * s.nx;
            py = dy - dn * s.ny;
            pz = dz - dn * s.nz;
        } else if (struck != null && Math.abs(facing) < 0.35f && (dn = dx * s.nx + dy * s.ny + dz * s.nz) < unit * 0.25f) {
            float out = dx * mx + dy * my + dz * mz;
            // The point, dropped onto the splat's plane, must land on the struck face, and the
            // point must not sit more than a quarter texel behind its own surface.
            if (out < -unit * 0.25f || !onFace(struck, qx - dn * s.nx, qy - dn * s.ny, qz - dn * s.nz, unit)) {
                return best;
            }
            // The depth below the splat's plane is laid out along the point's surface.
            float down = Math.max(0f, -dn);
            // Adding the depth along the side face's normal makes the measured distance grow by
            // how far the texel lies below the edge, so the splat wraps around the corner only as
            // far as its shape reaches.
            px = dx - dn * s.nx + down * mx;
            py = dy - dn * s.ny + down * my;
            pz = dz - dn * s.nz + down * mz;
        } else {
            return best;
        }

        // A stretched ellipse with a noisy edge.
        float along = px * s.tx + py * s.ty + pz * s.tz;
        float ax = px - along * s.tx, ay = py - along * s.ty, az = pz - along * s.tz;
        float across = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // The ellipse centre is shifted ahead by half the extra length. Example: rad 1 and len 2
        // give ahead 0.5, so at e = 1 the long axis spans -1.5 to 2.5.
        float ahead = (len - rad) * 0.5f;
        float e = (float) Math.sqrt(sq((along - ahead) / len) + sq(across / rad));
        // edge stays positive out to e = 1.12, give or take 0.28 of noise, and the weight reaches
        // full strength once edge is 0.4. Example: e = 0.5 with noise 0.5 gives edge 0.62, so full
        // strength.
        float edge = 1.12f - e + 0.28f * (noise(texel, s.seed) * 2f - 1f);
        if (edge > 0f) {
            best = Math.max(best, strength * Math.min(1f, edge * 2.5f));
        }
        // Without a trail, a drip runs down from the splat.
        if (s.trail == null && s.run > 0f) {
            float down = px * s.gx + py * s.gy + pz * s.gz;
            float run = s.run * (0.6f + 0.4f * vis);
            // Only points downhill of the centre and short of the shortened run count. Example: a
            // run of 0.4 at visibility 1 stays 0.4, and at down 0.2 the weight is strength times
            // 0.8.
            if (down > 0f && down < run) {
                float lx = px - down * s.gx, ly = py - down * s.gy, lz = pz - down * s.gz;
                float lateral = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);
                // The drip narrows towards its tip.
                float width = unit * (0.6f + 0.4f * (1f - down / run))
                        * Math.min(1.5f, Math.max(0.85f, rad / unit * 0.6f));
                // Example: with unit 0.0625 and a radius of 2 texels the factor is 1.2, so the
                // width is 0.075 at the top of the drip and 0.045 at its tip.
                if (lateral < width) {
                    best = Math.max(best, strength * (1f - 0.4f * down / run));
                }
            }
        }
        return best;
    }

    /**
     * Whether a point, nudged a little toward the quad's centre and projected
     * onto its plane, lies within the quad.
     */
    static boolean onFace(Quad q, float x, float y, float z, float unit) {
        // Centroid of the four corners.
        float cx = 0, cy = 0, cz = 0;
        for (int k = 0; k < 4; k++) {
            cx += q.c[k * 5] * 0.25f;
            cy += q.c[k * 5 + 1] * 0.25f;
            cz += q.c[k * 5 + 2] * 0.25f;
        }
        float vx = cx - x, vy = cy - y, vz = cz - z;
        float l = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (l > 1e-6f) {
            // The point moves toward the centroid by at most 0.3 texel lengths and never past it,
            // so a point lying right on an edge is pulled inside.
            float m = Math.min(l, unit * 0.3f) / l;
            x += vx * m;
            y += vy * m;
            z += vz * m;
        }
        // off is the signed distance from the quad's plane; removing it leaves the inside test a
        // point on the plane.
        float off = (x - q.c[0]) * q.nx + (y - q.c[1]) * q.ny + (z - q.c[2]) * q.nz;
        return inQuad(q.c, x - off * q.nx,
                y - off * q.ny, z - off * q.nz, q) != null;
    }

    private static float sq(float v) {
        return v * v;
    }

    /**
     * Hash noise in 0 to 1 for a texel and a seed.
     */
    static float noise(int texel, int seed) {
        // Mixes texel and seed with multiplications and xor-shift rounds, so nearby texels get
        // unrelated values while the same pair always gives the same value.
        int h = texel * 0x9e3779b1 ^ seed * 0x85ebca6b;
        h ^= h >>> 15;
        h *= 0x2c1b3c6d;
        h ^= h >>> 12;
        h *= 0x297a2d39;
        h ^= h >>> 15;
        // The low 16 bits are scaled so 0 and 65535 map to exactly 0 and 1.
        return (h & 0xffff) / 65535f;
    }

    /**
     * Packs the shaded tone into an opaque ABGR pixel.
     */
    static int texel(float[] tone, float shade) {
        // Red goes to the low byte and blue to bits 16 to 23, with alpha full.
        int r = channel(tone[0] * shade);
        int g = channel(tone[1] * shade);
        int b = channel(tone[2] * shade);
        return 0xff000000 | (b << 16) | (g << 8) | r;
    }

    private static int channel(float v) {
        // NaN maps to 0; other values are rounded and clamped to 0 to 255, so 1.0 gives 255.
        return Float.isNaN(v) ? 0 : Math.max(0, Math.min(255, Math.round(v * 255f)));
    }

    /**
     * Marks each block of the source alpha that holds any pixel with an alpha
     * of at least 26.
     */
    public static boolean[] shows(int[] alpha, int sw, int sh, int bw, int bh) {
        // Each output block covers kx by ky source pixels, using the integer size ratio floored at
        // 1. Example: a 64 wide source into 32 blocks gives blocks 2 wide. When the sizes do not
        // divide, source pixels past bw * kx or bh * ky are not read.
        boolean[] out = new boolean[bw * bh];
        int kx = Math.max(1, sw / bw), ky = Math.max(1, sh / bh);
        for (int by = 0; by < bh; by++) {
            for (int bx = 0; bx < bw; bx++) {
                boolean any = false;
                // The !any test ends the row loop once a pixel is found, and the break ends the
                // column loop.
                for (int y = by * ky; y < Math.min(sh, (by + 1) * ky) && !any; y++) {
                    for (int x = bx * kx; x < Math.min(sw, (bx + 1) * kx); x++) {
                        if (alpha[y * sw + x] >= 26) {
                            any = true;
                            break;
                        }
                    }
                }
                out[by * bw + bx] = any;
            }
        }
        return out;
    }

    /** The sampling step that keeps the larger side within {@link #MAX_SIDE}. */
    public static int step(int w, int h) {
        // Ceiling division of the larger side by MAX_SIDE. Example: 300 gives (300 + 255) / 256 =
        // 2, 512 gives 2 and 513 gives 3.
        int big = Math.max(w, h);
        return big <= MAX_SIDE ? 1 : (big + MAX_SIDE - 1) / MAX_SIDE;
    }
}
