/*
 * Math-only helpers for placing sand on a body and throwing it. A world point is moved into a
 * rotated box's local frame, then read either as 0-1 fractions per axis or as its distance outside
 * the box. Fractions can be clamped and mapped onto a region's model box from SandBody.BOXES. arc
 * solves the launch velocity that reaches a given offset in a set time, with or without drag.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.combat.BodyRegion;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Aim math for sand pieces: body-box fractions and launch arcs. */
public final class SandAim {

    private SandAim() {
    }

    /** Where a world point lies on a man, as 0-1 fractions across his rotated body box. */
    public static double[] share(Vector3d center, Vector3d half,
            Quaterniond rot, double px, double py, double pz) {
        Vector3d l = new Vector3d(px - center.x, py - center.y, pz - center.z);
        // The conjugate of the normalized rotation undoes the box's rotation, which puts the
        // offset in box-local axes. A copy is rotated, so rot itself is not changed.
        new Quaterniond(rot).normalize().conjugate().transform(l);
        return new double[] {part(l.x, half.x), part(l.y, half.y), part(l.z, half.z)};
    }

    private static double part(double v, double half) {
        // A near-zero half width gives 0.5. Otherwise -half maps to 0 and +half to 1, so v=0.25
        // with half=0.5 gives 0.75. Points outside the box fall outside 0-1.
        return half <= 1e-9 ? 0.5 : (v + half) / (2 * half);
    }

    /** Maps box fractions onto a body region's model box. */
    public static double[] onMan(BodyRegion r, double[] share) {
        float[] b = SandBody.BOXES[r.ordinal()];
        // Each BOXES row is read as min x, y, z in entries 0-2 and max x, y, z in entries 3-5, and
        // each fraction interpolates linearly between them.
        return new double[] {
                b[0] + share[0] * (b[3] - b[0]),
                b[1] + share[1] * (b[4] - b[1]),
                b[2] + share[2] * (b[5] - b[2])
        };
    }

    /**
     * The launch velocity that covers (dx, dy, dz) in time t under gravity g, with
     * exponential drag when drag is above zero.
     */
    public static double[] arc(double dx, double dy, double dz, double t, double g, double drag) {
        // With drag, displacement over time t is v*(1-e^(-drag*t))/drag, so k is that factor and
        // the horizontal speed is dx/k. Without drag, k is just t.
        double k = drag <= 1.0e-9 ? t : (1 - Math.exp(-drag * t)) / drag;
        // Example without drag: dy=0, t=10 and g=0.08 give vy=(0+0.5*0.08*100)/10=0.4.
        double vy = drag <= 1.0e-9
                ? (dy + 0.5 * g * t * t) / t
                : (dy + g * t / drag) / k - g / drag;
        return new double[] {dx / k, vy, dz / k};
    }

    /** The fractions clamped to 0-1 per axis. */
    public static float[] clamped(double[] share) {
        return new float[] {clamp(share[0]), clamp(share[1]), clamp(share[2])};
    }

    private static float clamp(double v) {
        return (float) Math.max(0, Math.min(1, v));
    }

    /** Distance from a world point to a man's rotated box, zero when inside. */
    public static double outside(Vector3d center, Vector3d half,
            Quaterniond rot, double px, double py, double pz) {
        Vector3d l = new Vector3d(px - center.x, py - center.y, pz - center.z);
        new Quaterniond(rot).normalize().conjugate().transform(l);
        // Each axis contributes only the amount by which it exceeds the half width, so any point
        // inside the box gives 0.
        double dx = Math.max(0, Math.abs(l.x) - half.x);
        double dy = Math.max(0, Math.abs(l.y) - half.y);
        double dz = Math.max(0, Math.abs(l.z) - half.z);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
