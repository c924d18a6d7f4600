/*
 * Builds one loose axis-aligned box for each enabled body and a mass-weighted centre for a
 * ragdoll. inEachOther then reports true only when each ragdoll's centre lies strictly inside one
 * of the other's boxes. A null centre never counts as inside.
 */
package dev.tomer.visceral.physics;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3d;
import org.joml.Vector3d;

/**
 * Axis-aligned boxes for a ragdoll's bodies and its centre of mass, used to tell whether two ragdolls are inside each
 * other.
 */
public final class SoftBodies {
    /** Shrinks the axis-aligned extent of a turned box. */
    static final double TURNED_FIT = 0.85;

    private SoftBodies() {
    }

    /**
     * One axis-aligned box per enabled body: {@code minX, minY, minZ, maxX, maxY, maxZ, 1}. Each half-size is the
     * rotated box's world extent scaled by {@link #TURNED_FIT}, but never below the body's smallest half-extent.
     */
    public static List<double[]> boxes(Ragdoll r) {
        return boxes(r, new Matrix3d());
    }

    /** {@link #boxes(Ragdoll)} with a scratch matrix the caller owns. */
    public static List<double[]> boxes(Ragdoll r, Matrix3d m) {
        List<double[]> boxes = new ArrayList<>(r.bodies.size());
        for (RigidBody body : r.bodies) {
            if (body.disabled) {
                continue;
            }
            m.rotation(body.rot);
            Vector3d e = body.halfExtents;
            // The floor is the body's thinnest half-extent.
            double min = Math.min(e.x, Math.min(e.y, e.z));
            // The world extent of a turned box along an axis is the sum of |rotation entry| ×
            // half-extent over the box's three axes. That sum is shrunk by TURNED_FIT and floored
            // at the thinnest half-extent. For example, an unrotated box (0.1, 0.3, 0.2) gives hx
            // = max(0.1, 0.085) = 0.1, hy = 0.255 and hz = 0.17.
            double hx = Math.max(min, TURNED_FIT * (Math.abs(m.m00) * e.x + Math.abs(m.m10) * e.y + Math.abs(m.m20) * e.z));
            double hy = Math.max(min, TURNED_FIT * (Math.abs(m.m01) * e.x + Math.abs(m.m11) * e.y + Math.abs(m.m21) * e.z));
            double hz = Math.max(min, TURNED_FIT * (Math.abs(m.m02) * e.x + Math.abs(m.m12) * e.y + Math.abs(m.m22) * e.z));
            boxes.add(new double[]{
                    body.pos.x - hx, body.pos.y - hy, body.pos.z - hz,
                    body.pos.x + hx, body.pos.y + hy, body.pos.z + hz, 1});
        }
        return boxes;
    }

    /**
     * Mass-weighted centre of the ragdoll's enabled bodies, or null if none has mass.
     */
    public static double[] centre(Ragdoll r) {
        double x = 0, y = 0, z = 0, mass = 0;
        for (RigidBody b : r.bodies) {
            // Bodies with zero, negative or NaN mass are skipped, so they cannot pull the centre
            // or cause a division by zero.
            if (b.disabled || !(b.mass > 0)) {
                continue;
            }
            x += b.pos.x * b.mass;
            y += b.pos.y * b.mass;
            z += b.pos.z * b.mass;
            mass += b.mass;
        }
        return mass > 0 ? new double[]{x / mass, y / mass, z / mass} : null;
    }

    /** Whether a point is strictly inside any box. Touching an edge does not count. */
    public static boolean within(double[] p, List<double[]> boxes) {
        if (p == null) {
            return false;
        }
        for (double[] box : boxes) {
            if (p[0] > box[0] && p[0] < box[3] && p[1] > box[1] && p[1] < box[4] && p[2] > box[2] && p[2] < box[5]) {
                return true;
            }
        }
        return false;
    }

    /** Whether each centre lies inside the other ragdoll's boxes. */
    public static boolean inEachOther(double[] centreA, List<double[]> boxesA, double[] centreB, List<double[]> boxesB) {
        // Both directions must hold: one ragdoll's centre inside the other is not enough.
        return within(centreA, boxesB) && within(centreB, boxesA);
    }
}
