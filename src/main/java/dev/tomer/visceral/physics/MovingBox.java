/*
 * Holds a box's start and end pose for one step along with per-box settings, and gives the solver
 * interpolated poses. Callers set the end pose with moveTo or place, and may copy it to the start
 * with still. poseAt(t, dt) then fills the scratch pairs c, m and c0, m0 by lerping the center and
 * slerping the rotation, with t clamped to 0–1.
 */
package dev.tomer.visceral.physics;

import javax.annotation.Nullable;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * A box moving over one simulated step: the pose it comes from, the pose it goes to,
 * its size and its handling switches.
 */
public final class MovingBox {
    /** Pose at the start of the step. */
    public final Vector3d fromCenter = new Vector3d();
    public final Quaterniond fromRot = new Quaterniond();
    /** Pose at the end of the step. */
    public final Vector3d toCenter = new Vector3d();
    public final Quaterniond toRot = new Quaterniond();
    /** Half-extents along the box's own axes — this IS the box's shape. */
    public final Vector3d half = new Vector3d();
    /** The part of the step this box moves over — 0 to 1 by default. */
    public double stepFrom;
    public double stepTo = 1;
    /** Speed limit for this box. */
    public double mostSpeed = 3;
    /** Preferred face index, or −1 for no preference. */
    public int preferFace = -1;
    /** Tolerance for {@link #preferFace}. */
    public double preferWithin;
    /** Whatever moves this box; null when nothing claims it. */
    @Nullable
    public Object owner;
    public boolean catches;
    /** Head of the chain this box belongs to; null on a lone box. */
    @Nullable
    public MovingBox head;
    /** Size limit; unlimited by default. */
    public double mostSize = Double.MAX_VALUE;

    /**
     * Set the end pose from the box's center, its orthonormal axes and its half-extents.
     */
    public MovingBox moveTo(Vector3d center, Vector3d x, Vector3d y, Vector3d z,
                            double hx, double hy, double hz) {
        toCenter.set(center);
        // Matrix3d(x, y, z) takes the axes as columns; setFromNormalized assumes they are already
        // orthonormal.
        toRot.setFromNormalized(new Matrix3d(x, y, z));
        half.set(hx, hy, hz);
        return this;
    }

    /** Set the end pose from a center, a rotation (normalised here) and half-extents. */
    public MovingBox place(Vector3d center, Quaterniond rot, Vector3d halfSize) {
        toCenter.set(center);
        toRot.set(rot).normalize();
        half.set(halfSize);
        return this;
    }

    /** Move over just this part of the step — see {@link #stepFrom}. */
    public void span(double from, double to) {
        stepFrom = from;
        stepTo = to;
    }

    /** Start the step where it ends: the box does not move. */
    public void still() {
        fromCenter.set(toCenter);
        fromRot.set(toRot);
    }

    /** Whether the start and end poses differ. */
    public boolean moves() {
        // q and −q are the same rotation, so the rotation test compares |dot| with 1 rather than
        // the dot itself.
        return fromCenter.distanceSquared(toCenter) > 1e-10
                || Math.abs(Math.abs(fromRot.dot(toRot)) - 1) > 1e-10;
    }

    /** The box's pose at {@code t} and at {@code t - dt}, and its bounding radius. */
    void poseAt(double t, double dt) {
        // Times outside 0–1 clamp to the end poses. Example: t = 0 makes c0 use clamp(−dt) = 0, so
        // both samples coincide.
        fromCenter.lerp(toCenter, clamp(t), c);
        fromRot.slerp(toRot, clamp(t), q).get(m);
        fromCenter.lerp(toCenter, clamp(t - dt), c0);
        fromRot.slerp(toRot, clamp(t - dt), q).get(m0);
        // The length of the half-extents is the distance from the center to a corner, which bounds
        // the box at any rotation.
        radius = half.length();
    }

    private static double clamp(double t) {
        return Math.max(0, Math.min(1, t));
    }

    // Solver scratch — the pose at the sampled point and one sample earlier.
    final Vector3d c = new Vector3d(), c0 = new Vector3d();
    final Matrix3d m = new Matrix3d(), m0 = new Matrix3d();
    /**
     * Reused by both slerps; only the matrices keep the sampled rotations.
     */
    private final Quaterniond q = new Quaterniond();
    double radius;
}
