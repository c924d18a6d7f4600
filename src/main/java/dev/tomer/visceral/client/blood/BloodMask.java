/*
 * Builds two per-texel arrays for a w by h skin: need, the blood level at which a texel turns red,
 * and shade, how dark it goes. compute scatters one jittered seed per grid cell; each seed lowers
 * need in a square around itself, rising with distance, and some also run a short line downwards.
 * Each texel keeps the lowest need any seed gives it, together with that seed's shade. The fixed
 * hash makes the result the same for a given size; needs caches it by size, while pattern turns a
 * fresh computation into an image.
 */
package dev.tomer.visceral.client.blood;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * For each texel of a w by h skin, how much blood it needs before it shows red, and how dark
 * that red is. Made from a grid of jittered seeds that spread outwards, some with a short run
 * downwards, so blood grows in pools rather than evenly.
 */
final class BloodMask {
    /** Seed spacing, in texels, on a 64 wide skin. */
    static final int SPACING = 5;
    /** Computed masks by size. */
    private static final Map<Long, float[][]> NEEDS = new HashMap<>();

    private BloodMask() {}

    /** The mask for this size, cached. */
    static float[][] needs(int w, int h) {
        // Width goes in the high 32 bits and height in the low, masked so a negative height cannot
        // spill into the width.
        long key = (long) w << 32 | h & 0xffffffffL;
        float[][] m = NEEDS.get(key);
        if (m == null) {
            m = compute(w, h);
            // The whole cache is cleared, not trimmed, once it holds more than 64 sizes.
            if (NEEDS.size() > 64) NEEDS.clear();
            NEEDS.put(key, m);
        }
        return m;
    }

    /** The mask as an ARGB image: alpha from the need, grey from the shade; clear where it never shows. */
    static int[] pattern(int w, int h) {
        // Computed afresh, not through the cache.
        float[][] m = compute(w, h);
        float[] need = m[0];
        float[] shade = m[1];
        int[] out = new int[w * h];
        for (int i = 0; i < out.length; i++) {
            float t = need[i];
            // Texels with need above 1, including the untouched value 9, stay fully clear.
            if (t > 1.0F) {
                out[i] = 0;
            } else {
                // Lower need gives stronger alpha: need 0.1 gives 255, need 0.5 gives 51, need 1.0
                // gives 26.
                int a = Math.min(255, Math.max(26, Math.round(25.5F / t)));
                int g = Math.round(255.0F * shade[i]);
                out[i] = a << 24 | g << 16 | g << 8 | g;
            }
        }
        return out;
    }

    /**
     * One seed walk, both outputs: {need, shade}. The same seeds feed both, so pools and their
     * darkening line up texel for texel.
     */
    static float[][] compute(int w, int h) {
        float[] need = new float[w * h];
        float[] shade = new float[w * h];
        Arrays.fill(need, 9.0F);
        Arrays.fill(shade, 1.0F);
        // Scales with width above 64: a 64-wide skin gets spacing 5 and growth 0.12 per texel, a
        // 128-wide one spacing 10 and growth 0.06, so pools keep the same share of the skin.
        int spacing = Math.max(3, Math.round(SPACING * Math.max(1.0F, w / 64.0F)));
        float grow = 0.12F / Math.max(1.0F, w / 64.0F);
        // Cells run from -1 to one past the edge, so seeds jittered near the borders still reach
        // the edge texels.
        for (int gy = -1; gy <= h / spacing + 1; gy++) {
            for (int gx = -1; gx <= w / spacing + 1; gx++) {
                int hsh = hash(gx, gy);
                int sx = gx * spacing + (hsh & 0xff) % spacing;
                int sy = gy * spacing + (hsh >> 8 & 0xff) % spacing;
                // The seed's own need lies between 0.1 and 0.65.
                float first = 0.1F + 0.55F * ((hsh >> 16 & 0xff) / 255.0F);
                // Reach is where need would pass about 1: with first 0.1 and growth 0.12 it is 1 +
                // 7 = 8 texels.
                int reach = 1 + (int) ((1.0F - first) / grow);
                // The pool: spreads out from the seed, a little rough at the edge.
                for (int dy = -reach; dy <= reach; dy++) {
                    for (int dx = -reach; dx <= reach; dx++) {
                        int x = sx + dx;
                        int y = sy + dy;
                        if (x >= 0 && y >= 0 && x < w && y < h) {
                            // Distance is the larger axis offset, so pools are squares; the small
                            // roughness is added only off the seed texel.
                            int d = Math.max(Math.abs(dx), Math.abs(dy));
                            float t = first + grow * d
                                    + 0.035F * ((hash(x * 7 + 3, y * 13 + 1) & 0xff) / 255.0F) * (d > 0 ? 1 : 0);
                            int i = y * w + x;
                            // Each texel keeps the lowest need offered, and the shade of whichever
                            // seed gave it.
                            if (t < need[i]) {
                                need[i] = t;
                                shade[i] = d == 0 ? 0.72F : d == 1 ? 0.84F : 1.0F;
                            }
                        }
                    }
                }
                // Some seeds also run a short drip downwards.
                if ((hsh >> 24 & 0xff) < 90) {
                    int length = 2 + (hsh >> 4 & 3);
                    for (int k = 1; k <= length; k++) {
                        int x = sx;
                        int y = sy + k;
                        if (x >= 0 && y >= 0 && x < w && y < h) {
                            // Need rises by 0.07 per texel down the drip, starting just above the
                            // seed's own need.
                            float t = first + 0.05F + 0.07F * k;
                            int i = y * w + x;
                            if (t < need[i]) {
                                need[i] = t;
                                shade[i] = 0.8F;
                            }
                        }
                    }
                }
            }
        }
        return new float[][] { need, shade };
    }

    /** An integer mix of two coordinates. */
    private static int hash(int x, int y) {
        // Pure integer mixing with no stored state, so the same coordinates always give the same
        // value.
        int h = x * 668265261 ^ y * 374761393;
        h ^= h >>> 15;
        h *= -2048144789;
        h ^= h >>> 13;
        h *= -1028477387;
        h ^= h >>> 16;
        return h;
    }
}
