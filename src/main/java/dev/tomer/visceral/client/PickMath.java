/*
 * Ray and point queries against a box given by centre, rotation and half-extents. Each method
 * moves the query into the box's frame by subtracting the centre and applying the conjugated
 * rotation. In that frame the box is axis aligned about the origin, so the tests reduce to
 * per-axis comparisons against half.
 */
package dev.tomer.visceral.client;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Ray versus oriented box, in the box's own frame: rotate the ray into it, then the slab test.
 */
public final class PickMath {
    private PickMath() {}

    /** Ray ({@code origin} + {@code dir}, dir unit) vs an oriented box: the smallest forward {@code t}
     * at which the ray is inside it, padded outward by {@code pad}; {@code -1} for a miss. A ray that
     * starts inside the box is in at 0, so it still hits whatever it is touching. */
    public static double enter(Vector3d origin, Vector3d dir, Vector3d center,
                               Quaterniond rot, Vector3d half, double pad) {
        Quaterniond inv = new Quaterniond(rot).conjugate(); // rotations are unit, so this is the inverse
        Vector3d o = inv.transform(new Vector3d(origin).sub(center));
        Vector3d d = inv.transform(new Vector3d(dir));      // direction only: no translation
        // tMin starting at 0 clips the ray to t >= 0. A box wholly behind the origin ends with
        // tMax below 0 and is a miss, and an origin inside gives 0.
        double tMin = 0, tMax = Double.MAX_VALUE;
        for (int axis = 0; axis < 3; axis++) {
            double oc = o.get(axis), dc = d.get(axis), h = half.get(axis) + pad;
            if (Math.abs(dc) < 1e-12) {
                if (Math.abs(oc) > h) return -1; // parallel to this slab and outside it
                continue;
            }
            // Example: half-extents 1, centre at origin, no rotation, ray from (-3, 0, 0) along
            // +x: t1 = 2, t2 = 4, so 2; with pad 0.5 it is 1.5.
            double t1 = (-h - oc) / dc, t2 = (h - oc) / dc;
            tMin = Math.max(tMin, Math.min(t1, t2));
            tMax = Math.min(tMax, Math.max(t1, t2));
            if (tMin > tMax) return -1;
        }
        return tMin;
    }

    /** The closest the ray, sampled every 0.05 up to {@code reach}, gets to an oriented box:
     * {@code [dist, t]}, with {@code dist} 0 where the ray touches it. */
    public static double[] nearest(Vector3d origin, Vector3d dir, double reach,
                                   Vector3d center, Quaterniond rot, Vector3d half) {
        Quaterniond inv = new Quaterniond(rot).conjugate();
        double best = Double.MAX_VALUE, bestT = 0;
        Vector3d p = new Vector3d();
        // The sample count grows with reach; a negative reach takes no sample and returns
        // [Double.MAX_VALUE, 0].
        for (double t = 0; t <= reach; t += 0.05) {
            // p is reused: set to origin + t·dir, shifted by the centre, and rotated in place into
            // box space.
            inv.transform(p.set(origin).fma(t, dir).sub(center));
            // distance to the box surface, not to its centre
            double dx = Math.max(0, Math.abs(p.x) - half.x);
            double dy = Math.max(0, Math.abs(p.y) - half.y);
            double dz = Math.max(0, Math.abs(p.z) - half.z);
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // The strict comparison keeps the earliest t among equal distances, so the first
            // touching sample wins.
            if (dist < best) {
                best = dist;
                bestT = t;
            }
        }
        return new double[]{best, bestT};
    }

    /** The point in the box's own frame, held on the nearest face when it wanders off. */
    public static Vector3d clampInto(Vector3d local, Vector3d half) {
        // Each axis is clamped to -half..half; e.g. (2, -0.5, 0) with half 1 becomes (1, -0.5, 0),
        // and a point inside comes back unchanged as a new vector.
        return new Vector3d(Math.max(-half.x, Math.min(half.x, local.x)),
                            Math.max(-half.y, Math.min(half.y, local.y)),
                            Math.max(-half.z, Math.min(half.z, local.z)));
    }
}
