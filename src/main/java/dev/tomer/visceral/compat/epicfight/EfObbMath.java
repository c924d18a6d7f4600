/*
 * Turns Epic Fight collider data into oriented boxes and tests them against HitShapes.WorldBox
 * parts. fromEpicFight flips and checks the input into an Obb. crosses runs a separating-axis
 * test, with reach giving each side's projection radius. nearestCrossed combines crosses with
 * pointOn to pick the crossed part closest to the collider's centre.
 */
package dev.tomer.visceral.compat.epicfight;

import dev.tomer.visceral.hit.HitShapes;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Oriented boxes built from Epic Fight collider data, and their overlap test against
 * {@link HitShapes.WorldBox} parts. Epic Fight's positions and axes are mirrored in x and z
 * relative to this module's frame, so every input is flipped on the way in.
 */
public final class EfObbMath {
    private static final double EPS = 1e-9;

    /** An oriented box: centre, the corners, and the three unit axes. */
    public record Obb(Vector3d center, Vector3d[] corners, Vector3d[] axes) {
        public Vec3 centerVec() {
            return new Vec3(center.x, center.y, center.z);
        }
    }

    private EfObbMath() {
    }

    /**
     * Builds an OBB from Epic Fight's world centre, rotated vertices and rotated normals. Null when
     * any input is missing, a vertex is null, fewer than two usable axes remain, or the centre is
     * not finite.
     */
    @Nullable
    public static Obb fromEpicFight(@Nullable Vec3 worldCenter, @Nullable Vec3[] rotatedVertices,
                                    @Nullable Vec3[] rotatedNormals) {
        if (worldCenter == null || rotatedVertices == null || rotatedNormals == null
                || rotatedVertices.length == 0 || rotatedNormals.length < 2) return null;

        // flip turns (1, 2, 3) into (-1, 2, -3). Corners and axes go through it as well, so all
        // three inputs share one frame.
        Vector3d origin = flip(worldCenter);
        Vector3d[] corners = new Vector3d[rotatedVertices.length];
        for (int i = 0; i < corners.length; i++) {
            if (rotatedVertices[i] == null) return null;
            corners[i] = flip(rotatedVertices[i]);
        }

        // Up to three non-degenerate axes; a missing third is the cross product of the first two.
        Vector3d[] axes = new Vector3d[3];
        int n = 0;
        for (Vec3 raw : rotatedNormals) {
            // Null normals are skipped, and once three axes are found the rest are ignored.
            // Zero-length normals do not count, so normals of [a, zero, b] still give two axes.
            if (raw == null || n == 3) continue;
            Vector3d a = flip(raw);
            if (a.lengthSquared() > EPS) axes[n++] = a.normalize();
        }
        if (n < 2) return null;
        // With exactly two axes, the third is their cross product. Parallel inputs give a
        // near-zero cross product, and the box is rejected.
        if (n == 2) {
            Vector3d third = new Vector3d(axes[0]).cross(axes[1]);
            if (third.lengthSquared() < EPS) return null;
            axes[2] = third.normalize();
        }
        // Only the centre is checked for NaN or infinity; corners and axes are taken as given.
        if (!finite(origin)) return null;
        return new Obb(origin, corners, axes);
    }

    /** Mirrors x and z: Epic Fight's frame against this module's. */
    private static Vector3d flip(Vec3 v) {
        return new Vector3d(-v.x, v.y, -v.z);
    }

    private static boolean finite(Vector3d v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    /** Largest absolute projection of an OBB's corners on a unit axis: the projection radius. */
    static double reach(Obb obb, Vector3d axis) {
        double max = 0;
        // The result is the largest absolute dot product over all corners, and it is never below
        // zero.
        for (Vector3d corner : obb.corners()) max = Math.max(max, Math.abs(corner.dot(axis)));
        return max;
    }

    /** An {@code HitShapes.WorldBox}'s three box axes, derived from its rotation. */
    static Vector3d[] axes(HitShapes.WorldBox box) {
        return new Vector3d[] {
                box.rot().transform(new Vector3d(1, 0, 0)),
                box.rot().transform(new Vector3d(0, 1, 0)),
                box.rot().transform(new Vector3d(0, 0, 1))
        };
    }

    /** Projection radius of an {@code HitShapes.WorldBox} along a unit axis, from its half-extents. */
    private static double reach(HitShapes.WorldBox box, Vector3d[] boxAxes, Vector3d axis) {
        // Example: an unrotated box with half (1, 2, 3) reaches 1 along axis (1, 0, 0). Along a
        // normalised (1, 1, 0) it reaches (1 + 2) / sqrt 2, about 2.12.
        return box.half().x * Math.abs(boxAxes[0].dot(axis))
                + box.half().y * Math.abs(boxAxes[1].dot(axis))
                + box.half().z * Math.abs(boxAxes[2].dot(axis));
    }

    /**
     * Do the two boxes overlap? The separating-axis test on the three axes of each and the nine
     * cross products of their axes: if no candidate axis separates the projections, the boxes
     * intersect. Near-parallel pairs, whose cross product is almost zero, are skipped.
     */
    public static boolean crosses(Obb obb, HitShapes.WorldBox box) {
        Vector3d[] ba = axes(box);
        Vector3d d = new Vector3d(box.center()).sub(obb.center());
        // Each box's face axes are tried first, and the test returns as soon as one separates. Up
        // to fifteen axes are tested in all.
        for (Vector3d axis : obb.axes()) if (apart(obb, box, ba, d, axis)) return false;
        for (Vector3d axis : ba) if (apart(obb, box, ba, d, axis)) return false;
        Vector3d cross = new Vector3d();
        for (Vector3d ua : obb.axes()) {
            for (Vector3d vb : ba) {
                // cross is reused: it is overwritten with the product, then divided in place by
                // its length to become the unit test axis.
                ua.cross(vb, cross);
                double len = cross.length();
                if (len < 1e-6) continue;
                if (apart(obb, box, ba, d, cross.div(len))) return false;
            }
        }
        return true;
    }

    /** True when the two boxes' projections are disjoint along this axis (a separating axis). */
    private static boolean apart(Obb obb, HitShapes.WorldBox box, Vector3d[] boxAxes, Vector3d delta, Vector3d axis) {
        // The small tolerance makes projections that only touch count as overlapping.
        return Math.abs(delta.dot(axis)) > reach(obb, axis) + reach(box, boxAxes, axis) + 1e-7;
    }

    /** The point in an {@code HitShapes.WorldBox} nearest to {@code p}. */
    public static Vec3 pointOn(HitShapes.WorldBox box, Vector3d p) {
        Quaterniond inv = box.rot().conjugate(new Quaterniond());
        // p is moved into the box's frame by the inverse rotation, clamped to the half-extents per
        // axis, then rotated back. transform writes into local, so local holds the world point.
        // Example: an unrotated box at the origin with half (1, 1, 1) and p = (3, 0.5, -2) gives
        // (1, 0.5, -1).
        Vector3d local = inv.transform(new Vector3d(p).sub(box.center()));
        local.set(Math.max(-box.half().x, Math.min(box.half().x, local.x)),
                Math.max(-box.half().y, Math.min(box.half().y, local.y)),
                Math.max(-box.half().z, Math.min(box.half().z, local.z)));
        box.rot().transform(local).add(box.center());
        return new Vec3(local.x, local.y, local.z);
    }

    /** Of the part boxes the OBB crosses, the one nearest the OBB's centre, or null. */
    @Nullable
    public static HitShapes.WorldBox nearestCrossed(Obb obb, List<HitShapes.WorldBox> parts) {
        HitShapes.WorldBox best = null;
        double bestD = Double.MAX_VALUE;
        for (HitShapes.WorldBox box : parts) {
            if (box != null && crosses(obb, box)) {
                Vec3 onSurface = pointOn(box, obb.center());
                // Squared distance is enough for comparing. A centre inside the box maps to
                // itself, giving zero, and on a tie the earlier part is kept.
                double dist = onSurface.distanceToSqr(obb.center().x, obb.center().y, obb.center().z);
                if (dist < bestD) { bestD = dist; best = box; }
            }
        }
        return best;
    }
}
