/*
 * Stateless helpers for blade geometry: measuring how far a vertex set reaches along an axis,
 * building a centre/base/tip silhouette from that extent, choosing a stroke time window, and
 * deriving a unit back→tip axis.
 */
package dev.tomer.visceral.hit;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * Shared blade-coordinate helpers: the {center, base, tip} silhouette, stroke timing and the back→tip axis.
 */
public final class BladeGeometry {
    private BladeGeometry() {}

    /** Largest absolute projection of any non-null vertex onto {@code axis}. */
    public static double halfAlong(Vec3[] vertices, Vec3 axis) {
        double half = 0;
        // Null vertices are skipped, and an empty or all-null array yields 0.
        for (Vec3 v : vertices) if (v != null) half = Math.max(half, Math.abs(v.dot(axis)));
        return half;
    }

    /** The silhouette segment {center, base, tip}: the base sits behind the center by the center's forward
     *  projection on {@code axis}, clamped to [0, {@code halfLength}]; the tip sits {@code halfLength} ahead. */
    public static Vec3[] segment(Vec3 center, Vec3 axis, double halfLength) {
        double front = center.dot(axis);
        // Example: with halfLength 1 and a centre projecting 0.4 onto the axis, the base sits 0.4
        // behind the centre. A negative projection gives back = 0, so the base equals the centre.
        double back = Math.min(halfLength, Math.max(0.0, front));
        return new Vec3[]{center, center.subtract(axis.scale(back)), center.add(axis.scale(halfLength))};
    }

    /** The given {@code [start, end]} window when it spans more than 0.02; otherwise {@code [t0, t1]} with the
     *  start capped at {@code t1 - 0.05} and floored at 0. */
    public static float[] strokeTimes(@Nullable float[] window, float t0, float t1) {
        if (window != null && window[1] - window[0] > 0.02f) {
            return new float[]{window[0], window[1]};
        }
        // Example: with no window, t0 = 0.9 and t1 = 0.92, the start is capped to 0.87.
        return new float[]{Math.max(0.0f, Math.min(t0, t1 - 0.05f)), t1};
    }

    /** The back→tip unit axis, or null when the tip sits on the base. */
    public static @Nullable Vec3 axisOf(Vec3 base, Vec3 tip) {
        Vec3 a = tip.subtract(base);
        // The 1e-6 threshold on squared length means any tip within 0.001 of the base returns
        // null.
        return a.lengthSqr() < 1.0e-6 ? null : a.normalize();
    }
}
