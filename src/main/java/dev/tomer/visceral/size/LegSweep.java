/*
 * Geometry for a striding leg. segment places a leg's hip and foot in world space for a body pose
 * and swing angle. samples fills the space between two such segments with a grid of points. cells
 * and touches treat each point as a sphere of the leg's radius and test it against block cells and
 * against a box. Nothing is stored between calls.
 */
package dev.tomer.visceral.size;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The volume a striding leg sweeps between two poses, as capsule
 * samples, and the block cells and boxes that volume touches.
 */
public final class LegSweep {
    /** A leg in body space: hip position, length, radius and swing phase. */
    public record Leg(double hipX, double hipY, double hipZ,
                      double length, double radius, double phase) {}

    private LegSweep() {}

    /**
     * The leg's hip and foot in world space, as
     * {@code {hipX, hipY, hipZ, footX, footY, footZ}}, for a body at
     * {@code x, y, z} turned by {@code yaw} degrees, scaled by {@code s},
     * with the leg swung by {@code swing} radians.
     */
    public static double[] segment(Leg leg, double x, double y, double z,
                                   double yaw, double s, double swing) {
        double hx = leg.hipX();
        double hy = leg.hipY();
        double hz = leg.hipZ();
        double fx = hx;
        double fy = hy - leg.length() * Math.cos(swing);
        // Swing turns the leg in the body's y-z plane from straight down: 0 puts the foot a full
        // length below the hip, π/2 a full length ahead along +z at hip height.
        double fz = hz + leg.length() * Math.sin(swing);
        double r = Math.toRadians(yaw);
        double c = Math.cos(r);
        double sn = Math.sin(r);
        // Body points are turned about the vertical by yaw, scaled by s, then offset; y is only
        // scaled. At yaw 90, body +z maps to world −x.
        return new double[] {
                x + s * (hx * c - hz * sn), y + s * hy, z + s * (hx * sn + hz * c),
                x + s * (fx * c - fz * sn), y + s * fy, z + s * (fx * sn + fz * c),
        };
    }

    /** Caps on the samples across the sweep and along the leg. */
    static final int MAX_THROUGH = 16;
    static final int MAX_ALONG = 32;

    /**
     * Points across the sweep from one segment to another and along each
     * segment in between, about half the radius apart, capped on both axes.
     */
    public static List<double[]> samples(double[] from, double[] to, double radius) {
        // The 0.001 floor keeps a zero radius from dividing by zero.
        double step = Math.max(0.001, radius * 0.5);
        // Travel is the larger movement of the hip (offset 0) or the foot (offset 3).
        double travel = Math.max(dist(from, to, 0), dist(from, to, 3));
        // Length is the longer of the two hip-to-foot segments.
        double length = Math.max(dist(from, from, 0, 3), dist(to, to, 0, 3));
        // For example, radius 0.5 gives step 0.25, so travel 1.0 gives 4 steps; each count is at
        // least 1 and at most its cap.
        int through = Math.min(MAX_THROUGH, Math.max(1, (int) Math.ceil(travel / step)));
        int along = Math.min(MAX_ALONG, Math.max(1, (int) Math.ceil(length / step)));
        // Both ends are included on each axis, giving (through + 1)·(along + 1) points, at most
        // 17·33 = 561.
        List<double[]> out = new ArrayList<>((through + 1) * (along + 1));
        for (int t = 0; t <= through; t++) {
            double a = (double) t / through;
            double[] seg = new double[6];
            for (int i = 0; i < 6; i++) seg[i] = from[i] + (to[i] - from[i]) * a;
            for (int u = 0; u <= along; u++) {
                double b = (double) u / along;
                out.add(new double[] {
                        seg[0] + (seg[3] - seg[0]) * b,
                        seg[1] + (seg[4] - seg[1]) * b,
                        seg[2] + (seg[5] - seg[2]) * b,
                });
            }
        }
        return out;
    }

    /**
     * Every block cell within the radius of a sample, each once; cells
     * whose top is at or below {@code floor} are skipped.
     */
    public static List<int[]> cells(List<double[]> samples, double radius, double floor) {
        Set<Long> seen = new HashSet<>();
        List<int[]> out = new ArrayList<>();
        double r2 = radius * radius;
        for (double[] p : samples) {
            // The candidate range spans the sphere's bounding cube; the exact test comes below.
            int x0 = (int) Math.floor(p[0] - radius);
            int x1 = (int) Math.floor(p[0] + radius);
            int y0 = (int) Math.floor(p[1] - radius);
            int y1 = (int) Math.floor(p[1] + radius);
            int z0 = (int) Math.floor(p[2] - radius);
            int z1 = (int) Math.floor(p[2] + radius);
            for (int x = x0; x <= x1; x++) {
                for (int y = y0; y <= y1; y++) {
                    // Skips cells whose top, y + 1, is at or below floor with a small tolerance:
                    // floor 64.0 skips y 63 and lower.
                    if (y + 1 <= floor + 1.0E-6) continue;
                    for (int z = z0; z <= z1; z++) {
                        double dx = p[0] - clamp(p[0], x, x + 1.0);
                        double dy = p[1] - clamp(p[1], y, y + 1.0);
                        double dz = p[2] - clamp(p[2], z, z + 1.0);
                        // Distance is measured to the cell's nearest point. A cell enters seen
                        // only when it passes, so a cell missed by one sample can still be added
                        // by another; output keeps first-found order.
                        if (dx * dx + dy * dy + dz * dz <= r2 && seen.add(pack(x, y, z))) {
                            out.add(new int[] { x, y, z });
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * The index of the sample nearest the box {@code {minX, minY, minZ,
     * maxX, maxY, maxZ}} within the radius, or -1 if none reaches it.
     */
    public static int touches(List<double[]> samples, double radius, double[] box) {
        // Starting from r² admits only boxes within the radius; <= makes a tie go to the later
        // sample.
        double best = radius * radius;
        int at = -1;
        for (int i = 0; i < samples.size(); i++) {
            double[] p = samples.get(i);
            double dx = p[0] - clamp(p[0], box[0], box[3]);
            double dy = p[1] - clamp(p[1], box[1], box[4]);
            double dz = p[2] - clamp(p[2], box[2], box[5]);
            double d = dx * dx + dy * dy + dz * dz;
            if (d <= best) { best = d; at = i; }
        }
        return at;
    }

    /** A humanoid's two legs from its width and height, half a cycle apart. */
    public static List<Leg> humanoid(double width, double height) {
        // Width 0.6 and height 1.8 give hip 0.675, side offset 0.11875 and radius 0.125. Leg
        // length equals hip height, so at swing 0 the foot reaches the body's base.
        double hip = height * 12.0 / 32.0 * 1.0;
        double side = width * 0.11875 / 0.6;
        double r = width * 0.125 / 0.6;
        return List.of(
                new Leg(-side, hip, 0.0, hip, r, 0.0),
                new Leg(side, hip, 0.0, hip, r, Math.PI));
    }

    /**
     * A leg built from a box: hip on the box's top face, length its
     * height, radius its larger horizontal half extent, phase opposite on
     * opposite diagonals.
     */
    public static Leg fromBox(double cx, double cy, double cz,
                              double hx, double hy, double hz) {
        // Phase is π when exactly one of cx > 0 and cz > 0 holds and 0 otherwise, so diagonal
        // pairs move together.
        boolean left = cx > 0.0;
        boolean front = cz > 0.0;
        return new Leg(cx, cy + hy, cz, 2.0 * hy, Math.max(hx, hz),
                left ^ front ? Math.PI : 0.0);
    }

    private static double clamp(double v, double lo, double hi) {
        // Returns lo below the range, otherwise min(v, hi).
        if (v < lo) return lo;
        return Math.min(v, hi);
    }

    /**
     * Distance between the points at the same offset in both arrays.
     */
    private static double dist(double[] a, double[] b, int at) {
        double dx = a[at] - b[at];
        double dy = a[at + 1] - b[at + 1];
        double dz = a[at + 2] - b[at + 2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Distance between the point at offset i in a and at offset j in b; with the same array and
     * (0, 3) it gives a segment's length.
     */
    private static double dist(double[] a, double[] b, int i, int j) {
        double dx = a[i] - b[j];
        double dy = a[i + 1] - b[j + 1];
        double dz = a[i + 2] - b[j + 2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Packs a cell into a long: 26 bits each for x and z, 12 for y. */
    static long pack(int x, int y, int z) {
        // x sits in bits 38–63, z in bits 12–37 and y in bits 0–11. Keys differ only while
        // coordinates stay within those widths. They serve only to deduplicate cells.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }
}
