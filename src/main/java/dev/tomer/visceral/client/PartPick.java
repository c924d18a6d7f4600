/*
 * Picks a part of a posed model by casting a world ray against each part's local bounds box. Each
 * method walks info.all and skips parts with no bounds or world matrix, hidden parts, and keys of
 * followerOf. It carries the ray into the part's frame with the inverted world matrix, then tests
 * it with slab or exit. pick and pickFirst keep the smallest entry t. backOff instead samples
 * points stepping backwards and uses exit to jump past the deepest part that still contains the
 * point. Bounds arrays are read as {minX, minY, minZ, maxX, maxY, maxZ}.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.skeleton.PoseModel;

import java.util.Map;

import javax.annotation.Nullable;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Ray selection across the parts of a posed model: the nearest shown part a ray passes through,
 * tested against each part's local box through its world matrix.
 */
final class PartPick {
    /** The most steps {@link #backOff} takes back along a ray. */
    static final int MAX_BACK_STEPS = 6;

    private PartPick() {}

    /** The nearest part along the ray, else the part whose centre is nearest to {@code point}. */
    @Nullable
    static Object pick(PoseModel info, Map<Object, Matrix4f> world, Vector3f origin, Vector3f dir, Vector3f point) {
        // best tracks the hit with the smallest entry t. nearest is the fallback: the part whose
        // box centre is closest to point, so a miss still returns a part whenever any part
        // qualifies.
        Object best = null;
        float bestT = Float.MAX_VALUE;
        Object nearest = null;
        float nearestDist = Float.MAX_VALUE;
        // shown or carved-only parts with bounds and a world matrix, skipping followers
        for (Object p : info.all) {
            float[] b = info.bounds(p);
            Matrix4f m = world.get(p);
            // Unlike pickFirst and backOff, a part also qualifies when VoxelDamage.carvedOnly is
            // true, even if it is not shown.
            if (b == null || m == null || !(info.isShown(p) || VoxelDamage.carvedOnly(p)) || info.followerOf.containsKey(p)) continue;
            Matrix4f inv = new Matrix4f(m).invert();
            Vector3f o = inv.transformPosition(origin, new Vector3f());
            // d is not renormalised, so t along the local ray is the same parameter as along the
            // world ray and can be compared across parts whatever their scale.
            Vector3f d = inv.transformDirection(dir, new Vector3f());
            float t = slab(o, d, b);
            if (t >= 0 && t < bestT) { bestT = t; best = p; }
            // The local box centre, (min + max) / 2, carried to world space; distances are
            // compared squared, which keeps the same order without a square root.
            Vector3f c = m.transformPosition(new Vector3f(b[0] + b[3], b[1] + b[4], b[2] + b[5]).mul(0.5f), new Vector3f());
            float dist = c.distanceSquared(point);
            if (dist < nearestDist) { nearestDist = dist; nearest = p; }
        }
        return best != null ? best : nearest;
    }

    /** The front-most shown part along the ray (smallest entry {@code t}), or null when none is hit. */
    @Nullable
    static Object pickFirst(PoseModel info, Map<Object, Matrix4f> world, Vector3f origin, Vector3f dir) {
        Object best = null;
        float bestT = Float.MAX_VALUE;
        for (Object p : info.all) {
            float[] b = info.bounds(p);
            Matrix4f m = world.get(p);
            if (b == null || m == null || !info.isShown(p) || info.followerOf.containsKey(p)) continue;
            Matrix4f inv = new Matrix4f(m).invert();
            // Same transform as in pick, inlined; there is no fallback, so a ray that hits nothing
            // returns null.
            float t = slab(inv.transformPosition(origin, new Vector3f()), inv.transformDirection(dir, new Vector3f()), b);
            if (t >= 0 && t < bestT) { bestT = t; best = p; }
        }
        return best;
    }

    /** Step back from {@code point} against {@code dir} until the position is outside every shown part,
     * in at most {@link #MAX_BACK_STEPS} steps. Returns the distance back to start from, starting at
     * {@code minBack} and no further than {@code maxBack}. */
    static float backOff(PoseModel info, Map<Object, Matrix4f> world, Vector3f point, Vector3f dir, float minBack, float maxBack) {
        // back is the reversed ray direction made unit length; a zero direction cannot be walked,
        // so minBack comes back unchanged.
        Vector3f back = new Vector3f(dir).negate();
        if (back.lengthSquared() < 1e-12f) return minBack;
        back.normalize();
        float at = minBack;
        // scratch reused across every part and step of the loop
        Vector3f o = new Vector3f();
        Vector3f lo = new Vector3f();
        Vector3f ld = new Vector3f();
        Matrix4f inv = new Matrix4f();
        for (int step = 0; step < MAX_BACK_STEPS && at < maxBack; step++) {
            // o = point + at * back, the world position tested on this step.
            new Vector3f(point).fma(at, back, o);
            float out = 0;
            for (Object p : info.all) {
                float[] b = info.bounds(p);
                Matrix4f m = world.get(p);
                if (b == null || m == null || !info.isShown(p) || info.followerOf.containsKey(p)) continue;
                m.invert(inv);
                inv.transformPosition(o, lo);
                // Parts whose box does not contain the sample point are skipped; only parts it
                // lies inside push it further back.
                if (lo.x < b[0] || lo.y < b[1] || lo.z < b[2] || lo.x > b[3] || lo.y > b[4] || lo.z > b[5]) continue;
                inv.transformDirection(back, ld);
                float len = ld.length();
                if (len < 1e-9f) continue;
                // Exit is measured along the unit local direction, then divided by len to give
                // distance along the unit back; e.g. len 2 and a local exit of 1 gives 0.5.
                float exit = exit(lo, new Vector3f(ld).div(len), b) / len; // how far out of this part we step
                out = Math.max(out, exit);
            }
            if (out <= 0) return Math.min(at, maxBack); // clear of everything: cast from here
            at += out + 0.02f; // still inside something: step a little past the deepest part and look again
        }
        // Steps or reach ran out while still inside a part: the last distance reached, capped at
        // maxBack.
        return Math.min(at, maxBack);
    }

    /** The ray parameter (distance, for a unit {@code dir}) at which {@code o} exits the part box {@code b}. */
    static float exit(Vector3f o, Vector3f d, float[] b) {
        // Example: box 0..1 on every axis, o = (0.2, 0.5, 0.5), d = (1, 0, 0): only x moves, it
        // leaves through b[3] = 1, so t = 0.8.
        float t = Float.MAX_VALUE;
        for (int a = 0; a < 3; a++) {
            float oa = o.get(a), da = d.get(a);
            if (Math.abs(da) < 1e-9f) continue; // never leaves that slab
            float face = da > 0 ? b[a + 3] : b[a]; // the plane this axis exits through
            t = Math.min(t, (face - oa) / da);
        }
        // A direction with no usable component yields 0, and a point already past a face clamps to
        // 0 rather than going negative.
        return t == Float.MAX_VALUE ? 0 : Math.max(0, t);
    }

    /** Slab-method ray vs the part-local box {@code [min,max]}: the entry {@code t}, or -1 for a miss. */
    static float slab(Vector3f o, Vector3f d, float[] b) {
        // tMin starts at the most negative finite float so the first moving axis sets it.
        float tMin = -3.4028235e38f;
        float tMax = Float.MAX_VALUE;
        for (int a = 0; a < 3; a++) {
            float oa = o.get(a), da = d.get(a), lo = b[a], hi = b[a + 3];
            // On a near-parallel axis the ray stays at oa, so it lies within lo..hi either for
            // every t or for none.
            if (Math.abs(da) < 1e-7f) { if (oa < lo || oa > hi) return -1; continue; }
            float t1 = (lo - oa) / da, t2 = (hi - oa) / da;
            tMin = Math.max(tMin, Math.min(t1, t2));
            tMax = Math.min(tMax, Math.max(t1, t2));
            if (tMin > tMax) return -1;
        }
        // Example: box 0..1, o = (-1, 0.5, 0.5), d = (1, 0, 0) gives tMin 1 and tMax 2, so 1.
        // Starting at x = 0.5 gives tMin -0.5, so 0. A box wholly behind the origin has tMax < 0
        // and is a miss.
        return tMax < 0 ? -1 : Math.max(tMin, 0);
    }
}
