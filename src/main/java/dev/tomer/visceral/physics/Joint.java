/*
 * Describes a connection between two rigid bodies at body-local anchor points, with rotation
 * limits measured between two body-local frames: swing is the angle between the frames' +X axes,
 * twist is the turn about their mean +X, and for hinges a signed angle about frame A's +Z. The
 * measuring helpers build each world frame from the body's current rotation times its local frame,
 * so they read live body state on every call. Limits are hard, frozen by lock(), or eased:
 * easeLimitsTo stores rest targets and per-second rates, and each easeLimits(dt) walks the limits
 * toward them. unlock widens the limits around the current pose before easing back, so the usual
 * order is lock, unlock, then repeated easeLimits calls.
 */
package dev.tomer.visceral.physics;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Connects two bodies at given local anchors, removing the relative motion there and
 * constraining the rotation to a cone/twist or hinge range.
 */
public final class Joint {
    public enum Type {BALL, HINGE}

    public final RigidBody a, b;
    public final Vector3d anchorA, anchorB;   // local to each body
    public final Quaterniond frameA, frameB;  // local orientation frame on each body (limits use these axes)
    public Type type = Type.BALL;
    public double swingLimit = Math.toRadians(45);
    public double twistMin = Math.toRadians(-30), twistMax = Math.toRadians(30);
    public double hingeMin = 0, hingeMax = Math.toRadians(140);
    public boolean broken;
    /**
     * When set, the relative rotation stays at what it was when {@link #lock()} was
     * called: the joint stops rotating even with no limit active.
     */
    public boolean locked;
    /**
     * Holds conj(a.rot)·b.rot as captured by lock(), which is b's rotation seen from a; it stays
     * the identity until lock() runs.
     */
    public final Quaterniond lockRel = new Quaterniond();
    /**
     * While eased, the limits glide toward these targets at the ease rates instead of
     * holding. NaN while not easing (hard limits).
     */
    private double restSwing = Double.NaN;
    private double restTwistMin, restTwistMax, restHingeMin, restHingeMax;
    /**
     * Rates are in limit units per second and are never negative; easeLimitsTo computes them.
     */
    private double swingRate, twistMinRate, twistMaxRate, hingeMinRate, hingeMaxRate;

    public Joint(RigidBody a, RigidBody b, Vector3d anchorA, Vector3d anchorB,
                 Quaterniond frameA, Quaterniond frameB) {
        this.a = a; this.b = b;
        this.anchorA = anchorA; this.anchorB = anchorB;
        this.frameA = frameA; this.frameB = frameB;
    }

    /**
     * Start gliding the limits toward the given rest limits over {@code seconds};
     * stops easing at once when no limit has to tighten.
     */
    public void easeLimitsTo(double swing, double twistLo, double twistHi,
                             double hingeLo, double hingeHi, double seconds) {
        // Clamped to 1 ms so a zero or negative duration still gives finite rates; the limits then
        // reach their targets on the next easeLimits call.
        double s = Math.max(0.001, seconds);
        restSwing = swing;
        restTwistMin = twistLo; restTwistMax = twistHi;
        restHingeMin = hingeLo; restHingeMax = hingeHi;
        // Rates only ever tighten: a target wider than the current limit gets rate 0, and that
        // limit is not widened. Example: swingLimit 1.0 with target 0.8 over 0.5 s gives swingRate
        // 0.4 rad/s.
        swingRate = Math.max(0, swingLimit - swing) / s;
        twistMinRate = Math.max(0, twistLo - twistMin) / s;
        twistMaxRate = Math.max(0, twistMax - twistHi) / s;
        hingeMinRate = Math.max(0, hingeLo - hingeMin) / s;
        hingeMaxRate = Math.max(0, hingeMax - hingeHi) / s;
        // When every rate is zero, easing is dropped and the current limits are kept as hard
        // limits, even if some targets were wider.
        if (swingRate + twistMinRate + twistMaxRate + hingeMinRate + hingeMaxRate <= 0) {
            stopEasing();
        }
    }

    /** Freeze the joint at the current relative rotation (no relative rotation at all). */
    public void lock() {
        // conjugate(dest) writes into lockRel and leaves a.rot unchanged; the mul then applies to
        // lockRel.
        a.rot.conjugate(lockRel).mul(b.rot);
        locked = true;
    }

    /** Release a frozen joint: catch the limits up to the current pose, then glide back. */
    public void unlock(double seconds) {
        if (!locked) return;
        locked = false;
        // The pose must stay legal until the limits ease off: first widen the limits to
        // cover the current angles (with a small pad), then glide back.
        double swing = easing() ? restSwing : swingLimit;
        double twistLo = easing() ? restTwistMin : twistMin;
        double twistHi = easing() ? restTwistMax : twistMax;
        double hingeLo = easing() ? restHingeMin : hingeMin;
        double hingeHi = easing() ? restHingeMax : hingeMax;
        // The 0.05 rad pad keeps the current pose strictly inside the new limits. Example: current
        // swing 0.9 with rest 0.785 gives swingLimit 0.95, which then eases back to 0.785.
        swingLimit = Math.max(swing, currentSwing() + 0.05);
        double twist = currentTwist();
        twistMin = Math.min(twistLo, twist - 0.05);
        twistMax = Math.max(twistHi, twist + 0.05);
        // Hinge limits are widened only for hinge joints; for a ball joint they are passed on
        // unchanged.
        if (type == Type.HINGE) {
            double hinge = currentHingeAngle();
            hingeMin = Math.min(hingeLo, hinge - 0.05);
            hingeMax = Math.max(hingeHi, hinge + 0.05);
        }
        // The limits were only widened, so easeLimitsTo sees positive gaps and sets rates that
        // tighten them back over the given seconds.
        easeLimitsTo(swing, twistLo, twistHi, hingeLo, hingeHi, seconds);
    }

    /** Drop the rest targets and hold the current limits again. */
    public void stopEasing() { restSwing = Double.NaN; }

    /** The swing limit this joint wants on its own — the rest target while gliding. */
    public double ownSwing() { return easing() ? restSwing : swingLimit; }

    public boolean easing() { return !Double.isNaN(restSwing); }

    /** Glide each limit toward its rest target; back to hard limits once settled. */
    void easeLimits(double dt) {
        if (!easing()) return;
        // Each limit moves by its rate and is clamped at its target, so a large dt cannot carry it
        // past the target.
        swingLimit = Math.min(swingLimit, Math.max(restSwing, swingLimit - swingRate * dt));
        twistMin = Math.max(twistMin, Math.min(restTwistMin, twistMin + twistMinRate * dt));
        twistMax = Math.min(twistMax, Math.max(restTwistMax, twistMax - twistMaxRate * dt));
        hingeMin = Math.max(hingeMin, Math.min(restHingeMin, hingeMin + hingeMinRate * dt));
        hingeMax = Math.min(hingeMax, Math.max(restHingeMax, hingeMax - hingeMaxRate * dt));
        // Easing stops only once all five limits sit on their targets.
        if (swingLimit <= restSwing && twistMin >= restTwistMin && twistMax <= restTwistMax
                && hingeMin >= restHingeMin && hingeMax <= restHingeMax) {
            stopEasing();
        }
    }

    public Vector3d worldAnchorA(Vector3d dest) { return a.localToWorld(anchorA, dest); }
    public Vector3d worldAnchorB(Vector3d dest) { return b.localToWorld(anchorB, dest); }

    /**
     * Builds the world frame as the body's rotation times its local frame and writes it into dest.
     */
    Quaterniond worldFrameA(Quaterniond dest) { return a.rot.mul(frameA, dest); }
    Quaterniond worldFrameB(Quaterniond dest) { return b.rot.mul(frameB, dest); }

    // --- measurement helpers ---

    /** Angle between the two frames' +X (primary "leaning" axis) in radians. */
    public double currentSwing() {
        Vector3d ax = worldFrameA(new Quaterniond()).transform(new Vector3d(1, 0, 0));
        Vector3d bx = worldFrameB(new Quaterniond()).transform(new Vector3d(1, 0, 0));
        // angle() gives 0 to π with no sign, so swing carries no direction.
        return ax.angle(bx);
    }

    /** Signed hinge angle between the frames' +X, measured around frame A's +Z. */
    public double currentHingeAngle() {
        Quaterniond qa = worldFrameA(new Quaterniond());
        Quaterniond qb = worldFrameB(new Quaterniond());
        // Frame A's +Z serves as the hinge axis. B's +X need not lie in that plane; the sign comes
        // from the cross product's component along the axis.
        Vector3d n = qa.transform(new Vector3d(0, 0, 1));
        Vector3d a0 = qa.transform(new Vector3d(1, 0, 0));
        Vector3d b0 = qb.transform(new Vector3d(1, 0, 0));
        return signedAngle(a0, b0, n);
    }

    /** Twist: rotation around the mean of both frames' primary (+X) axes, by frame-Y. */
    public double currentTwist() {
        Quaterniond qa = worldFrameA(new Quaterniond());
        Quaterniond qb = worldFrameB(new Quaterniond());
        Vector3d axA = qa.transform(new Vector3d(1, 0, 0));
        Vector3d axB = qb.transform(new Vector3d(1, 0, 0));
        // Example: axes (1,0,0) and (0,1,0) give n along (1,1,0)/√2.
        Vector3d n = new Vector3d(axA).add(axB);
        // Opposite +X axes sum to almost zero and leave no axis, so twist reads 0.
        if (n.lengthSquared() < 1e-9) return 0;
        n.normalize();
        Vector3d yA = qa.transform(new Vector3d(0, 1, 0));
        Vector3d yB = qb.transform(new Vector3d(0, 1, 0));
        // project out the axial component so only the perpendicular twist remains
        yA.fma(-yA.dot(n), n);
        yB.fma(-yB.dot(n), n);
        // A Y axis lying along n has no perpendicular part, and twist then reads 0.
        if (yA.lengthSquared() < 1e-9 || yB.lengthSquared() < 1e-9) return 0;
        yA.normalize();
        yB.normalize();
        return signedAngle(yA, yB, n);
    }

    /**
     * Takes atan2 of the cross product's component along axis over the dot product, giving a
     * signed angle in −π to π. Example: from (1,0,0) to (0,1,0) about (0,0,1) gives atan2(1,0) =
     * π/2; swapping from and to gives −π/2.
     */
    static double signedAngle(Vector3d from, Vector3d to, Vector3d axis) {
        Vector3d c = new Vector3d(from).cross(to);
        return Math.atan2(c.dot(axis), from.dot(to));
    }
}
