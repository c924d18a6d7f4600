/*
 * Computes a soft alpha for blood around a body. strength blends values from a 3×3×3 block of
 * four-unit cells with smooth trilinear weights. noise gives a time-drifting value from hashed
 * lattice points. feather combines the two, cutting off faint values and easing in toward full.
 */
package dev.tomer.visceral.client.blood;

import dev.tomer.visceral.client.gore.StainEdges;

/**
 * Turns a body's blood values into a soft cloud: the values are interpolated
 * between coarse cells, then warped by smooth noise and eased in at the edge.
 */
public final class CloudFeather {

    /** Where the feather's ramp reaches full. */
    static final float FULL_AT = 0.25f;

    /** How much the noise can raise or lower the strength. */
    static final float NOISE   = 0.5f;
    /** Below this warped strength nothing shows. */
    static final float FEATHER_FROM = 0.03f;

    /** The noise's frequency. */
    static final double SCALE = 0.55;

    private CloudFeather() {}

    /**
     * Where a body's cloud is thick, 0..1: the cell values smoothly interpolated
     * through cells four units across; cells outside the neighbourhood or with no
     * value add nothing. {@code local} is the 3x3x3 cube around {@code (cx,cy,cz)}.
     */
    public static float strength(float[] local, int cx, int cy, int cz, double x, double y, double z) {
        double cell = 4d;
        // Subtracting 0.5 puts each cell's value at the cell's centre. At x = 6, fx = 1.0, x0 = 1
        // and t = 0, so cell 1 (covering 4..8) counts fully.
        double fx = x / cell - 0.5, fy = y / cell - 0.5, fz = z / cell - 0.5;
        int x0 = (int) Math.floor(fx), y0 = (int) Math.floor(fy), z0 = (int) Math.floor(fz);
        double tx = smooth(fx - x0), ty = smooth(fy - y0), tz = smooth(fz - z0);

        float sum = 0f;
        for (int i = 0; i < 8; i++) {
            int dx = i & 1, dy = (i >> 1) & 1, dz = (i >> 2) & 1;
            // Shifts to neighbourhood indices with the centre cell at 1. Only offsets of -1..1
            // from (cx,cy,cz) are in range, and local must hold 27 values indexed x + 3y + 9z.
            int lx = x0 + dx - cx + 1, ly = y0 + dy - cy + 1, lz = z0 + dz - cz + 1;
            if (lx < 0 || lx > 2 || ly < 0 || ly > 2 || lz < 0 || lz > 2) continue;
            float v = local[lx + ly * 3 + lz * 9];
            if (v <= 0f) continue;
            double w = (dx == 1 ? tx : 1 - tx) * (dy == 1 ? ty : 1 - ty) * (dz == 1 ? tz : 1 - tz);
            sum += (float) (w * v);
        }
        // Overlapping weights can sum above 1, so the result is capped.
        return Math.min(1f, sum);
    }

    /**
     * The drawn strength: the strength warped by the noise, cut off below
     * {@link #FEATHER_FROM} and eased in up to {@link #FULL_AT}.
     */
    public static float feather(float strength, float noise) {
        if (strength <= 0f) return 0f;
        // Noise is clamped to -1..1, so strength is scaled by 0.5..1.5.
        float v = strength * (1f + NOISE * Math.max(-1f, Math.min(1f, noise)));
        if (v <= FEATHER_FROM) return 0f;
        // The 0.22 span runs the ramp from FEATHER_FROM to FULL_AT. At strength 0.1 with no noise,
        // t = 0.318, the smoothstep is 0.239 and the result is 0.024.
        float t = Math.min(1f, (v - FEATHER_FROM) / (0.22f));
        return Math.min(1f, v) * t * t * (3f - 2f * t);
    }

    /** The drifting value that warps the cloud's edge, at a point and time. */
    public static float noise(double x, double y, double z, double time) {
        // y is sampled 1.5 times denser. Over time x and z drift in opposite directions at
        // different rates, so the edge crawls.
        return value(x * SCALE + time * 0.05, y * SCALE * 1.5, z * SCALE - time * 0.035);
    }

    /** Clamped Hermite smoothing, so the lattice never shows as a seam. */
    static double smooth(double t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    /**
     * Smooth 3-D value noise, -1..1: the hash trilinearly interpolated.
     */
    static float value(double x, double y, double z) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
        double tx = smooth(x - x0), ty = smooth(y - y0), tz = smooth(z - z0);
        double sum = 0;
        for (int i = 0; i < 8; i++) {
            int dx = i & 1, dy = (i >> 1) & 1, dz = (i >> 2) & 1;
            double w = (dx == 1 ? tx : 1 - tx) * (dy == 1 ? ty : 1 - ty) * (dz == 1 ? tz : 1 - tz);
            // Each corner's jitter is doubled and lowered by one before it is weighted.
            sum += w * (StainEdges.jitter(x0 + dx, y0 + dy, z0 + dz) * 2f - 1f);
        }
        return (float) sum;
    }
}
