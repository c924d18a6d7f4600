/*
 * Holds the per-texel math for stain silhouettes. A two-pass distance transform gives each filled
 * texel its depth from the background on a grid padded by RING, and inner cuts the 16×16 window
 * back out. Hashed jitter perturbs that depth, so survives erodes edges raggedly as progress grows
 * while fadeAlpha thins what remains. shade turns neighbor counts and edge proximity into
 * darkened, lifted or glinting colors.
 */
package dev.tomer.visceral.client.gore;

/**
 * Stain edge shaping: ragged silhouettes from depth-jittered erosion, and
 * in-surface relief from per-texel depth.
 *
 * <p>Depth is computed on a grid that surrounds the exported 16×16 window
 * with a ring of {@link #RING} texels on each side.</p>
 */
public final class StainEdges {

    /** Coverage ring around the exported 16×16 window. */
    public static final int RING = 6;

    /** Ring plus the 16-texel window plus the ring on the other side. */
    public static final int GRID = 16 + 2 * RING;      // 28

    /** Depth saturation. */
    public static final int MAX_DEPTH = 7;

    /** Alpha below which a texel counts as thin ink. */
    public static final int THIN_ALPHA = 200;

    /** Darken multiplier at an edge. */
    public static final float RIM = 0.84F;
    /** Darken multiplier for body texels near an edge. */
    public static final float INNER = 0.93F;
    /** Glint multiplier on sparse highlight flecks. */
    public static final float GLINT = 1.18F;
    /** Lift on thin ink. */
    public static final float THIN = 1.08F;

    /** Progress at which the deepest texels are gone. */
    static final float GONE_BY = 0.90F;

    /** Max extra depth from the jitter. */
    static final float JITTER = 1.5F;

    /** Lattice width in texels for {@link #clumpJitter}. */
    static final int CLUMP = 3;

    private StainEdges() {}

    /**
     * Distance-to-background for a filled field: 0 = no stain, 1 = edge,
     * saturating at {@code cap}. The grid border counts as filled at depth
     * {@code cap}.
     */
    public static byte[] depth(boolean[] filled, int w, int h, int cap) {
        // This is a two-pass distance transform: the forward pass takes the minimum from up and
        // left, the backward pass from down and right. Each filled texel gets its 4-connected step
        // count to the nearest empty texel, clamped to cap. Neighbors outside the grid read as
        // cap, so a filled texel on the border is not treated as an edge.
        int[] d = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                if (!filled[i]) { d[i] = 0; continue; }
                int up = y > 0 ? d[i - w] : cap;
                int left = x > 0 ? d[i - 1] : cap;
                d[i] = Math.min(cap, Math.min(up, left) + 1);
            }
        }
        for (int y = h - 1; y >= 0; y--) {
            for (int x = w - 1; x >= 0; x--) {
                int i = y * w + x;
                // Empty texels stay 0; the backward pass only lowers filled ones.
                if (d[i] == 0) continue;
                int down = y < h - 1 ? d[i + w] : cap;
                int right = x < w - 1 ? d[i + 1] : cap;
                d[i] = Math.min(d[i], Math.min(cap, Math.min(down, right) + 1));
            }
        }
        byte[] out = new byte[w * h];
        for (int i = 0; i < d.length; i++) out[i] = (byte) d[i];
        return out;
    }

    /** The exported 16×16 window cut out of a grid-sized field, row by row. */
    public static byte[] inner(byte[] grid) {
        byte[] out = new byte[16 * 16];
        for (int v = 0; v < 16; v++) {
            // Row v of the window starts RING rows down and RING texels in, so the ring is dropped
            // on every side.
            System.arraycopy(grid, (v + RING) * GRID + RING, out, v * 16, 16);
        }
        return out;
    }

    /**
     * Integer hash of a 3-D lattice point, mapped to [0, 1).
     */
    public static float jitter(int x, int y, int z) {
        int h = x * 668265261 ^ y * 374761393 ^ z * 1640531527;
        // Shift-xor-multiply rounds mix input bits across the whole word. Only the low 16 bits are
        // kept, giving 65536 evenly spaced steps below 1.
        h ^= h >>> 15; h *= 739982445; h ^= h >>> 12; h *= 695872825; h ^= h >>> 15;
        return (h & 0xFFFF) / 65536F;
    }

    /** {@link #jitter} bilinearly interpolated over a CLUMP-texel lattice in x
     *  and z, blended 75/25 with the raw per-texel hash, so erosion runs in
     *  broader patches with some grain. */
    public static float clumpJitter(int x, int y, int z) {
        int cx = Math.floorDiv(x, CLUMP), cz = Math.floorDiv(z, CLUMP);
        // fx and fz are the texel's center within its cell. With CLUMP 3 they take 1/6, 1/2 or
        // 5/6, so no texel sits exactly on a lattice corner.
        float fx = (Math.floorMod(x, CLUMP) + 0.5F) / CLUMP;
        float fz = (Math.floorMod(z, CLUMP) + 0.5F) / CLUMP;
        // The four cell corners are hashed at cell coordinates times 7919. y is passed through
        // unchanged, so each y layer gets its own pattern.
        float a = jitter(cx * 7919, y, cz * 7919), b = jitter((cx + 1) * 7919, y, cz * 7919);
        float c = jitter(cx * 7919, y, (cz + 1) * 7919), d = jitter((cx + 1) * 7919, y, (cz + 1) * 7919);
        float smooth = (a + (b - a) * fx) * (1 - fz) + (c + (d - c) * fx) * fz;
        return 0.75F * smooth + 0.25F * jitter(x, y, z);
    }

    /**
     * True when a non-transparent texel has no 4-neighbor inside the 16×16
     * window that is empty in both pixel and kind... more precisely, when all
     * four neighbors are inside the window and empty.
     */
    public static boolean lone(int[] pixels, byte[] kind, int x, int y) {
        // Transparent texels are never lone. A neighbor outside the window never counts as empty,
        // so a texel on the window border is never lone.
        if (pixels[y * 16 + x] == 0) return false;
        return empty(pixels, kind, x - 1, y) && empty(pixels, kind, x + 1, y)
                && empty(pixels, kind, x, y - 1) && empty(pixels, kind, x, y + 1);
    }

    private static boolean empty(int[] pixels, byte[] kind, int x, int y) {
        return x >= 0 && x < 16 && y >= 0 && y < 16
                && kind[y * 16 + x] == 0 && pixels[y * 16 + x] == 0;
    }

    /** Per-texel hash in [0, 65536). */
    public static int hash(int x, int y, int z) {
        return (int) (jitter(x, y, z) * 65536F);
    }

    /**
     * Dissolve test: a texel survives while {@code max(1, depth) + jitter*1.5}
     * stays above {@code progress / 0.9 * 8.5}. At progress 0 everything
     * survives.
     */
    public static boolean survives(int depth, float jitter, float progress) {
        if (progress <= 0.0F) return true;
        // The level rises linearly to MAX_DEPTH + JITTER = 8.5 at progress 0.9. That exceeds any
        // possible score, since depth 7 plus jitter below 1 stays under 8.5, so every texel is
        // gone by then. E.g. at progress 0.45 the level is 4.25, and a depth-3 texel survives only
        // with jitter above 5/6. Depth 0 is scored as 1.
        float level = progress / GONE_BY * (MAX_DEPTH + JITTER);
        return Math.max(1, depth) + jitter * JITTER > level;
    }

    /** Alpha multiplier while fading: 1 at progress 0, down to 0.55 at 1. */
    public static float fadeAlpha(float progress) {
        float p = Math.max(0.0F, Math.min(1.0F, progress));
        return 1.0F - 0.45F * p;
    }

    /**
     * Pixel-space relief from the number of filled 4-neighbors: thin ink is
     * lifted, edge texels darkened, body texels near an edge darkened less,
     * and fresh stains get sparse glints. Transparent texels stay 0.
     */
    public static int shade(int argb, int n4, boolean nearEdge, boolean fresh, int hash) {
        // Alpha is the top byte. Thin ink is checked before neighbor counts, so a faint texel is
        // always lifted whatever its surroundings.
        if (argb == 0) return 0;
        int a = argb >>> 24;
        if (a < THIN_ALPHA) return scale(argb, THIN, a);
        if (n4 <= 1) return argb;                    // isolated specks and tips
        // Edge texels are darkened and made slightly more opaque, with alpha capped at 248.
        if (n4 < 4) return scale(argb, RIM, Math.min(248, a + 8)); // 2-3 neighbors: an edge
        if (nearEdge) return scale(argb, INNER, a);
        // floorMod keeps the pick valid for negative hashes; about one texel in 13 glints.
        if (fresh && Math.floorMod(hash, 13) == 0) return scale(argb, GLINT, a);
        return argb;
    }

    static int scale(int argb, float k, int alpha) {
        // Each channel is scaled and capped at 255, and the given alpha replaces the original one.
        int r = Math.min(255, (int) (((argb >> 16) & 0xFF) * k));
        int g = Math.min(255, (int) (((argb >> 8) & 0xFF) * k));
        int b = Math.min(255, (int) ((argb & 0xFF) * k));
        return alpha << 24 | r << 16 | g << 8 | b;
    }
}
