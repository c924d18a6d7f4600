/*
 * Holds the state of one box-shaped bone and the operations the solver performs on it. Mass and a
 * diagonal local inertia are derived from the box size in refit. Impulses and position corrections
 * go through inverse mass and inverse inertia, and fixed (frozen or kinematic) bodies report zero
 * for both, so they never move. Geometric queries (distance, clamp, raycast) convert the point
 * into the box's local frame first. renderPrevPos and renderPrevRot, together with the current
 * pose, let a renderer interpolate between ticks.
 */
package dev.tomer.visceral.physics;

import java.util.List;

import javax.annotation.Nullable;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * One box-shaped bone. All state is in world space except halfExtents/invInertiaLocal, which are local to the box and
 * scale together with mass.
 */
public final class RigidBody {

    /** Where this body lives in its ragdoll's bodies. */
    public final int index;
    /**
     * Each half-extent is kept at 0.02 or more, both in the constructor and in refit.
     */
    public final Vector3d halfExtents;

    // Pose / velocity (SI units: metres, seconds, radians)
    public final Vector3d pos = new Vector3d();
    public final Quaterniond rot = new Quaterniond(); // local -> world
    public final Vector3d vel = new Vector3d();
    public final Vector3d angVel = new Vector3d();

    // Pose before the current substep
    final Vector3d prevPos = new Vector3d();
    final Quaterniond prevRot = new Quaterniond();

    // Velocities at the start of the solve
    final Vector3d preSolveVel = new Vector3d();
    final Vector3d preSolveAngVel = new Vector3d();

    // --- Sleeping ---
    /** Reference pose the body's movement is measured against for sleeping. */
    final Vector3d sleepRefPos = new Vector3d();
    final Quaterniond sleepRefRot = new Quaterniond();
    // Previous pose, for render interpolation.
    public final Vector3d renderPrevPos = new Vector3d();
    public final Quaterniond renderPrevRot = new Quaterniond();
    public double mass;
    /**
     * The raw inverse mass. The invMass() accessor hides it for fixed bodies by returning 0 for
     * them.
     */
    private double invMass;
    /**
     * Diagonal inverse inertia in the box's own axes. applyInvInertia rotates it into world space
     * whenever it is needed.
     */
    private final Vector3d invInertiaLocal = new Vector3d();
    // Radius of the sphere around the box.
    public double boundingRadius;

    // Per-part material/state
    public double friction = 0.7;
    public double restitution = 0.15;
    public double rollingDamping = -1;

    // Per-frame fluid state
    public double submerged;
    public final Vector3d flow = new Vector3d();
    public double buoyancyScale = 1.0;
    public double partFloat = 1.0;

    // Lava
    /** How charred this part is, 0 → 1. */
    public double charred;
    public boolean inLava;

    /** Immovable: impulses and corrections have no effect on it. */
    public boolean frozen;
    /** Left out of physics: the ragdoll-wide passes skip it. */
    public boolean disabled;

    // --- Joint drive ---
    public final Quaterniond driveRot = new Quaterniond();
    public double driveStrength;
    /** Damping of the drive; negative = use the default. */
    public double driveDamping = -1;
    public @Nullable RigidBody driveParent;
    public final Quaterniond driveRel = new Quaterniond();
    // --- Kinematic targets ---
    // A kinematic body is moved to its targets by script and, like a frozen one, has zero inverse mass.
    public boolean kinematic;
    public final Vector3d kinPos = new Vector3d();
    public final Quaterniond kinRot = new Quaterniond();
    final Vector3d kinStartPos = new Vector3d();
    final Quaterniond kinStartRot = new Quaterniond();

    /** Add a world-space delta to every position the body keeps. */
    public void translate(Vector3d by) {
        // Moves every stored position by the same amount, so the differences between them stay the
        // same and a teleport does not look like motion. Rotations and velocities are left as they
        // are.
        pos.add(by);
        prevPos.add(by);
        renderPrevPos.add(by);
        sleepRefPos.add(by);
        kinPos.add(by);
        kinStartPos.add(by);
    }

    /** The hardest contact the body took: its size, point and normal. */
    public double maxImpact;
    public final Vector3d impactPoint = new Vector3d();
    public final Vector3d impactNormal = new Vector3d(0, 1, 0);
    /** Touching anything in the world. */
    public boolean touching;
    /** The moving box this body is on. */
    public @Nullable MovingBox carrier;
    /** Carrier velocity (m/s, rad/s). */
    public final Vector3d carryVel = new Vector3d();
    public final Vector3d carryAng = new Vector3d();
    boolean carrierFresh;
    int carrierLost;
    @Nullable
    MovingBox caughtBy;

    public @Nullable List<double[]> passThrough;

    public RigidBody(int index, Vector3d halfExtents, double mass) {
        this.index = index;
        // Copies the given extents, so later changes to the caller's vector do not reach the body.
        this.halfExtents = new Vector3d(
                Math.max(halfExtents.x, 0.02), Math.max(halfExtents.y, 0.02), Math.max(halfExtents.z, 0.02));
        refit(mass);
    }

    public void refit(double newMass) {
        // Applies the 0.02 floor again, because halfExtents is public and may have been changed
        // since construction.
        halfExtents.set(
                Math.max(halfExtents.x, 0.02), Math.max(halfExtents.y, 0.02), Math.max(halfExtents.z, 0.02));
        mass = Math.max(newMass, 0.05);
        invMass = 1.0 / mass;
        double wx = halfExtents.x * 2, wy = halfExtents.y * 2, wz = halfExtents.z * 2;
        // Solid-box inertia, m/12 × (sum of the other two full widths squared). For example,
        // half-extents (0.1, 0.2, 0.3) and mass 6 give full widths (0.2, 0.4, 0.6) and inertias ix
        // = 0.26, iy = 0.2, iz = 0.1.
        double ix = mass / 12.0 * (wy * wy + wz * wz);
        double iy = mass / 12.0 * (wx * wx + wz * wz);
        double iz = mass / 12.0 * (wx * wx + wy * wy);
        invInertiaLocal.set(1.0 / ix, 1.0 / iy, 1.0 / iz);
        // boundingRadius is the distance from the centre to a corner. Only refit updates it.
        boundingRadius = halfExtents.length();
    }

    public void scaleMass(double k) {
        // Factors that are zero, negative, NaN or infinite are ignored.
        if (k <= 0 || !Double.isFinite(k)) {
            return;
        }
        k = Math.max(mass * k, 0.05) / mass;
        mass = Math.max(mass * k, 0.05);
        invMass = 1.0 / mass;
        // Inertia is proportional to mass, so the inverse inertia divides by the same k. Scaling
        // by 2 doubles the mass and halves each inverse inertia, and the shape stays the same.
        invInertiaLocal.div(k);
    }

    /** Frozen or kinematic: infinite mass as far as impulses and corrections go. */
    boolean fixed() {
        return frozen || kinematic;
    }

    public double invMass() {
        return fixed() ? 0 : invMass;
    }

    // Scratch vectors (single-threaded physics thread)
    private final Vector3d scratchA = new Vector3d();
    /**
     * The scratch vectors are shared by generalizedInvMass, angularInvMass, applyImpulse and the
     * correction methods. A vector returned in scratchB is overwritten by the next such call.
     */
    private final Vector3d scratchB = new Vector3d();

    public Vector3d applyInvInertia(Vector3d v, Vector3d dest) {
        // Fixed bodies respond with zero angular velocity as well as zero linear velocity — the whole
        // point is that impulses (including friction) have no effect.
        if (fixed()) {
            return dest.zero();
        }
        // Computes R · I⁻¹ · Rᵀ · v, the world-space inverse inertia applied to v, without
        // building a matrix.
        rot.transformInverse(v, dest); // into local frame
        dest.mul(invInertiaLocal); // per-axis scale
        rot.transform(dest);
        return dest;
    }

    /** Rotational energy of the world-space angular velocity {@code w}, taken in this body's frame. */
    double spinEnergy(Vector3d w, Vector3d scratch) {
        rot.transformInverse(w, scratch);
        double x = scratch.x, y = scratch.y, z = scratch.z;
        // ½ ωᵀ I ω in the body's frame. Dividing by the inverse inertia gives the inertia for each
        // axis.
        return 0.5 * (x * x / invInertiaLocal.x + y * y / invInertiaLocal.y + z * z / invInertiaLocal.z);
    }

    /** Generalized inverse mass for a positional correction at offset {@code r} along world axis {@code n}. */
    double generalizedInvMass(Vector3d r, Vector3d n) {
        if (fixed()) {
            return 0.0;
        }
        Vector3d rn = scratchA.set(r).cross(n);
        // 1/m + (r × n) · I⁻¹ (r × n), the resistance of this body to a correction along n at
        // offset r. A fixed body gives 0, so a constraint moves only the other body.
        return invMass + rn.dot(applyInvInertia(rn, scratchB));
    }

    /** Angular-only inverse mass along axis {@code n} (for ball-joint swing corrections). */
    double angularInvMass(Vector3d n) {
        if (fixed()) {
            return 0.0;
        }
        return n.dot(applyInvInertia(n, scratchB));
    }

    /** Apply a world-space impulse at world point {@code worldPoint}, changing both linear and angular velocity. */
    public void applyImpulse(Vector3d worldPoint, Vector3d impulse) {
        if (fixed()) {
            return;
        }
        // Δv = J/m, and the torque arm runs from pos, the centre of mass, to the hit point. Δω =
        // I⁻¹ (r × J).
        vel.fma(invMass, impulse);
        Vector3d torque = scratchA.set(worldPoint).sub(pos).cross(impulse);
        angVel.add(applyInvInertia(torque, scratchB));
    }

    /**
     * Like {@link #applyImpulse}, but the change in spin it delivers is capped at {@code maxSpin}.
     *
     * @return the spin change actually delivered, after the cap; 0 if it was not finite
     */
    public double applyImpulseCapped(Vector3d worldPoint, Vector3d impulse, double maxSpin) {
        if (fixed()) {
            return 0;
        }
        vel.fma(invMass, impulse);
        Vector3d dOmega = applyInvInertia(scratchA.set(worldPoint).sub(pos).cross(impulse), scratchB);
        double spin = dOmega.length();
        // A non-finite spin change is dropped; the linear part has already been applied.
        if (!Double.isFinite(spin)) {
            return 0;
        }
        // For example, a raw change of 10 rad/s with maxSpin 4 is scaled by 0.4 and then reported
        // as 4.
        if (spin > maxSpin) {
            dOmega.mul(maxSpin / spin);
            spin = maxSpin;
        }
        angVel.add(dOmega);
        return spin;
    }

    /** Positional correction: moves and rotates the pose directly, leaving velocities alone. */
    void applyPositionCorrection(Vector3d p, Vector3d r, double sign) {
        if (fixed()) {
            return;
        }
        // sign lets one correction vector push the two bodies of a constraint in opposite
        // directions. The position moves by p/m, and the rotation turns by I⁻¹(r × p), treated as
        // a small rotation vector.
        pos.fma(sign * invMass, p);
        Vector3d dOmega = applyInvInertia(scratchA.set(r).cross(p), scratchB).mul(sign);
        rotateBy(dOmega);
    }

    /** Rotation-only correction (used by ball-joint swing limits). */
    void applyRotationCorrection(Vector3d angularImpulse, double sign) {
        if (fixed()) {
            return;
        }
        Vector3d dOmega = applyInvInertia(angularImpulse, scratchB).mul(sign);
        rotateBy(dOmega);
    }

    private void rotateBy(Vector3d w) {
        // q' = q + 0.5 * (0, w) * q
        double qx = rot.x, qy = rot.y, qz = rot.z, qw = rot.w;
        rot.x = qx + 0.5 * (w.x * qw + w.y * qz - w.z * qy);
        rot.y = qy + 0.5 * (w.y * qw + w.z * qx - w.x * qz);
        rot.z = qz + 0.5 * (w.z * qw + w.x * qy - w.y * qx);
        rot.w = qw - 0.5 * (w.x * qx + w.y * qy + w.z * qz);
        // The first-order update is accurate only for small w and drifts off unit length, so
        // normalizing keeps rot a valid rotation.
        rot.normalize();
    }

    public Vector3d localToWorld(Vector3d local, Vector3d dest) {
        return rot.transform(local, dest).add(pos);
    }

    public Vector3d worldToLocal(Vector3d world, Vector3d dest) {
        return rot.transformInverse(dest.set(world).sub(pos));
    }

    /**
     * Velocity of the body at a world-space offset from its center of mass.
     */
    Vector3d pointVelocity(Vector3d r, Vector3d dest) {
        // v + ω × r.
        return dest.set(angVel).cross(r).add(vel);
    }

    /** Distance from a world point to the box (0 if inside), measured in the box's own frame. */
    public double distanceTo(Vector3d worldPoint) {
        Vector3d l = worldToLocal(worldPoint, new Vector3d());
        // Counts only how far the point lies past each face. For example, a local x of 0.5 against
        // a half-extent of 0.2 adds 0.3, and a point inside contributes 0 on every axis.
        double dx = Math.max(Math.abs(l.x) - halfExtents.x, 0);
        double dy = Math.max(Math.abs(l.y) - halfExtents.y, 0);
        double dz = Math.max(Math.abs(l.z) - halfExtents.z, 0);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Closest point in this (oriented) box to the given world point; a point inside is returned as is. */
    public Vector3d clampToBox(Vector3d worldPoint, Vector3d dest) {
        Vector3d l = worldToLocal(worldPoint, new Vector3d());
        l.x = Math.max(-halfExtents.x, Math.min(halfExtents.x, l.x));
        l.y = Math.max(-halfExtents.y, Math.min(halfExtents.y, l.y));
        l.z = Math.max(-halfExtents.z, Math.min(halfExtents.z, l.z));
        return localToWorld(l, dest);
    }

    /** Slab test. Returns distance t along normalized dir, or -1. */
    public double raycast(Vector3d origin, Vector3d dir) {
        Vector3d o = worldToLocal(origin, new Vector3d());
        // Rotating the direction does not change its length, so t measured in local space is also
        // the world distance.
        Vector3d d = rot.transformInverse(new Vector3d(dir));
        double tMin = Double.NEGATIVE_INFINITY, tMax = Double.POSITIVE_INFINITY;
        for (int axis = 0; axis < 3; axis++) {
            double oa = o.get(axis), da = d.get(axis), h = halfExtents.get(axis);
            // A ray parallel to a slab can only hit if its origin already lies between that slab's
            // two planes.
            if (Math.abs(da) < 1e-9) {
                if (oa < -h || oa > h) {
                    return -1;
                }
            } else {
                // These are the entry and exit distances for this axis. The overall hit interval
                // is where the intervals of all three axes overlap.
                double t1 = (-h - oa) / da, t2 = (h - oa) / da;
                if (t1 > t2) {
                    double t = t1;
                    t1 = t2;
                    t2 = t;
                }
                tMin = Math.max(tMin, t1);
                tMax = Math.min(tMax, t2);
                if (tMin > tMax) {
                    return -1;
                }
            }
        }
        // The whole box lies behind the origin.
        if (tMax < 0) {
            return -1;
        }
        // An origin inside the box gives 0. For example, a local origin (-1, 0, 0) moving along +x
        // toward a half-extent of 0.5 gives t1 = 0.5 and t2 = 1.5, so the result is 0.5.
        return Math.max(tMin, 0);
    }

    /**
     * Remember this tick's pose so the renderer can interpolate between ticks.
     */
    public void snapshotForRender() {
        renderPrevPos.set(pos);
        renderPrevRot.set(rot);
    }

    public Vector3d renderPos(double alpha, Vector3d dest) {
        // An alpha of 0 gives the snapshot and 1 gives the current pose. Rotation uses slerp, so
        // the turn is spread evenly over alpha.
        return renderPrevPos.lerp(pos, alpha, dest);
    }

    public Quaterniond renderRot(double alpha, Quaterniond dest) {
        return renderPrevRot.slerp(rot, alpha, dest);
    }
}
