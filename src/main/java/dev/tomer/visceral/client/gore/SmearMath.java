/*
 * Geometry for ground smears left by a moving body. corners rotates an oriented box into world
 * space; patch keeps the x,z of its lowest corners only when the box rests on the ground. centre
 * and across measure that footprint against a heading. drain reduces the load with distance, and
 * stroke rasterises a band between two ground points into 1/16-block decal pixels, handing each to
 * a Sink. Lanes and per-pixel scatter are seeded, so the same seed repeats the same pattern.
 */
package dev.tomer.visceral.client.gore;

/**
 * Smear math: a body's footprint on the ground, a stroke of pixels along its movement, and
 * how the smear's load dries out with distance travelled.
 */
public final class SmearMath {

    /** How far above the ground the lowest corner may be and still touch it. */
    public static final double TOUCH = 0.08;

    /** World metres above the lowest point that count as "in touch with the ground". */
    public static final double PATCH = 0.07;

    /** Smallest footprint used as a stamp axis so it is never zero-length. */
    public static final double MIN_HALF = 1.0 / 32.0;

    /** Distance of travel over which the load falls by a factor of e. */
    public static final double RUN_DRY = 2.5;

    /** Lane width across the motion, in pixels. */
    static final double LANE = 2;

    /** Intensity below which a pixel is not drawn. */
    static final float CLEAN = 0.2F;

    /** Alpha of the heaviest smear pixels. */
    public static final int HEAVY_ALPHA = 0xC0;

    private SmearMath() {
    }

    /** The 8 world-space corners of an oriented body box (quaternion xyzw, right-handed). */
    public static double[][] corners(double cx, double cy, double cz,
                                     double hx, double hy, double hz,
                                     double qx, double qy, double qz, double qw) {
        double[][] out = new double[8][];
        // Bits of i pick the sign on each axis: bit 0 for x, bit 1 for y, bit 2 for z; i = 5 gives
        // (+hx, -hy, +hz).
        for (int i = 0; i < 8; i++) {
            double x = (i & 1) == 0 ? -hx : hx;
            double y = (i & 2) == 0 ? -hy : hy;
            double z = (i & 4) == 0 ? -hz : hz;
            // v' = v + 2*cross(q.xyz, cross(q.xyz, v) + q.w * v)
            double tx = 2 * (qy * z - qz * y), ty = 2 * (qz * x - qx * z), tz = 2 * (qx * y - qy * x);
            double rx = x + qw * tx + (qy * tz - qz * ty);
            double ry = y + qw * ty + (qz * tx - qx * tz);
            double rz = z + qw * tz + (qx * ty - qy * tx);
            out[i] = new double[]{cx + rx, cy + ry, cz + rz};
        }
        return out;
    }

    /**
     * The x,z of the corners within {@link #PATCH} of the lowest one, packed
     * {@code x0,z0,x1,z1,...}, or {@code null} when the body is not on the ground at
     * {@code groundY}.
     */
    public static double[] patch(double[][] corners, double groundY) {
        double low = Double.MAX_VALUE;
        for (double[] c : corners) {
            low = Math.min(low, c[1]);
        }
        // Nothing touches when the lowest corner is above the ground or more than half a block
        // below it.
        if (!(low - groundY <= TOUCH) || low < groundY - 0.5) {
            return null;
        }
        int n = 0;
        double[] tmp = new double[corners.length * 2];
        for (double[] c : corners) {
            if (c[1] <= low + PATCH) {
                tmp[n++] = c[0];
                tmp[n++] = c[2];
            }
        }
        // Always holds at least the lowest corner, so a non-null result has two or more numbers.
        double[] out = new double[n];
        System.arraycopy(tmp, 0, out, 0, n);
        return out;
    }

    /** The footprint's world-space centre {@code {x, z}}. */
    public static double[] centre(double[] patch) {
        double x = 0;
        double z = 0;
        int n = patch.length / 2;
        for (int i = 0; i < n; i++) {
            x += patch[i * 2];
            z += patch[i * 2 + 1];
        }
        // The max keeps an empty patch at {0, 0} instead of dividing by zero.
        return new double[]{x / Math.max(1, n), z / Math.max(1, n)};
    }

    /**
     * How far the footprint reaches out on each side across the given heading, each side at
     * least {@link #MIN_HALF}.
     */
    public static double[] across(double[] patch, double dx, double dz) {
        double[] c = centre(patch);
        // The heading rotated a quarter turn in the x-z plane; positive offsets along it count as
        // left.
        double px = -dz, pz = dx;
        double left = 0;
        double right = 0;
        for (int i = 0; i < patch.length / 2; i++) {
            // Signed offset across the heading, in heading lengths, which are metres when the
            // heading is unit length; left keeps the largest positive and right the largest
            // negative magnitude.
            double s = (patch[i * 2] - c[0]) * px + (patch[i * 2 + 1] - c[1]) * pz;
            left = Math.max(left, s);
            right = Math.max(right, -s);
        }
        return new double[]{Math.max(MIN_HALF, left), Math.max(MIN_HALF, right)};
    }

    /** The exponential drying curve: what is left after the body has moved {@code moved} metres. */
    public static float drain(float load, double moved) {
        // Negative distances count as zero, so the load never grows. For example, load 1 after 2.5
        // m leaves about 0.368.
        return (float) (load * Math.exp(-Math.max(0, moved) / RUN_DRY));
    }

    /**
     * Stamps the smear along the ground segment {@code (ax,az)->(bx,bz)} as a band reaching
     * {@code left}/{@code right} across the heading, with strength set by {@code load}.
     *
     * @return number of pixels drawn
     */
    public static int stroke(double ax, double az, double bx, double bz,
                             double left, double right, float load, long seed, Sink sink) {
        double dx = bx - ax, dz = bz - az;
        double len = Math.sqrt(dx * dx + dz * dz);
        // Draws nothing for a zero-length or non-finite segment, or for a load that is zero,
        // negative or NaN.
        if (len < 1e-4 || !(load > 0) || !Double.isFinite(len)) {
            return 0;
        }
        dx /= len;
        dz /= len;
        // Same perpendicular as across, so its left and right widths line up with this band.
        double px = -dz, pz = dx;
        double w = Math.max(left, right);
        // 16 decal pixels per block.
        int x0 = (int) Math.floor((Math.min(ax, bx) - w) * 16), x1 = (int) Math.floor((Math.max(ax, bx) + w) * 16);
        int z0 = (int) Math.floor((Math.min(az, bz) - w) * 16), z1 = (int) Math.floor((Math.max(az, bz) + w) * 16);
        // A seeded shift of the lane grid across the band.
        double offset = lane01(seed, 40503) * LANE;
        int n = 0;
        for (int iz = z0; iz <= z1; iz++) {
            for (int ix = x0; ix <= x1; ix++) {
                // Pixel centre in world units, relative to the segment start.
                double rx = (ix + 0.5) / 16 - ax, rz = (iz + 0.5) / 16 - az;
                double t = rx * dx + rz * dz, s = rx * px + rz * pz;
                // t runs along the segment and s across it; only pixels inside the segment's
                // length and the band are drawn.
                if (t < 0 || t >= len || s > left || s < -right) {
                    continue;
                }
                float k = intensity(s, left, right, load, seed, offset, ix, iz);
                if (k < CLEAN) {
                    continue;
                }
                n++;
                // Heavier smear is darker and more opaque.
                if (k >= 0.75F) {
                    sink.pixel(ix, iz, 0.66F, HEAVY_ALPHA);
                } else if (k >= 0.45F) {
                    sink.pixel(ix, iz, 0.8F, 176);
                } else {
                    sink.pixel(ix, iz, 0.95F, 144);
                }
            }
        }
        return n;
    }

    /** What the stroke puts on a pixel; at {@link #CLEAN} or above it is drawn. */
    static float intensity(double s, double left, double right, float load, long seed, double offset, int ix, int iz) {
        // Lanes across the motion, each with its own strength.
        int lane = (int) Math.floor((s * 16 + offset) / LANE);
        // Strength is 0.35 plus 0.65 times the lane's seeded value.
        float strength = 0.35F + 0.65F * lane01(seed, lane);
        // It fades out toward its own side's edge rather than stopping in a flat line.
        double edge = Math.min(left - s, s + right) * 16;
        float edgeK = (float) Math.max(0, Math.min(1, edge / 1.5));
        // Fine per-pixel scatter on top.
        float noise = 0.8F + 0.4F * StainEdges.jitter(ix, (int) seed, iz);
        // The load is capped at 1, and edge pixels keep 60%. For example, load 1, strength 1 and
        // noise 1 at the very edge give 0.6, the middle shade.
        return Math.min(1, load) * strength * (0.6F + 0.4F * edgeK) * noise;
    }

    static float lane01(long seed, int lane) {
        // Folds the seed's high and low halves together, so both affect the lane values.
        return StainEdges.jitter(lane, (int) (seed ^ (seed >>> 32)), 0x51ED);
    }

    /** Receives each drawn pixel: decal coords, shade and alpha. */
    public interface Sink {
        /**
         * x and z are in decal pixels, 16 per block.
         */
        void pixel(int x, int z, float shade, int alpha);
    }
}
