/*
 * Tips a self-standing ragdoll onto one side. standsOnItsOwn decides whether it applies, side
 * picks a horizontal direction from the body's forward vector and a push, begin sets each leg's
 * drive target to its current rotation tilted toward that side, and legDrive gives the drive share
 * over the push window.
 */
package dev.tomer.visceral.physics;

import java.util.List;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Tipping over a body that stands on its own: the legs are tilted toward one
 * side and driven there for a short while.
 */
public final class Topple
{
    private Topple() {}

    /** The legs' tilt about the tip axis, in radians. */
    static final double LEG_TILT = 0.6;

    /** The legs' drive share while tipping. */
    static final double LEG_DRIVE = 0.3;

    /** How long the legs are driven, in seconds. */
    public static final double PUSH_SECONDS = 0.6;

    /** How long the topple lasts, in seconds. */
    public static final double SECONDS = 1.8;

    /** Whether a body stands on its own: at least three legs and a torso that is not upright. */
    public static boolean standsOnItsOwn(int legs, boolean torsoUpright)
    {
        return legs >= 3 && !torsoUpright;
    }

    /**
     * The horizontal side to tip toward: perpendicular to {@code forward}, on
     * the side of {@code push}; by the sign of {@code fallback} when the push
     * is null or has almost nothing along that side.
     */
    public static Vector3d side(Vector3d forward, Vector3d push, double fallback)
    {
        Vector3d fwd = new Vector3d(forward.x, 0.0, forward.z);
        if (fwd.lengthSquared() < 1e-8)
        {
            fwd.set(0, 0, 1);
        }
        fwd.normalize();
        // right is the flattened forward turned 90° about the vertical; for forward (1,0,0) it is
        // (0,0,1), and a push (0,0,-2) then gives along -2 and side (0,0,-1).
        Vector3d right = new Vector3d(-fwd.z, 0.0, fwd.x);
        double along = push == null ? 0.0 : push.x * right.x + push.z * right.z;
        // A push whose sideways part is 0.05 or less falls back to the sign of fallback, where
        // zero counts as positive.
        double sign = Math.abs(along) > 0.05 ? Math.signum(along) : fallback >= 0 ? 1 : -1;
        return right.mul(sign);
    }

    /**
     * Start the topple: each leg's drive target becomes its current rotation
     * tilted by LEG_TILT about the horizontal axis perpendicular to
     * {@code side}, in world frame.
     */
    public static void begin(List<RigidBody> legs, Vector3d side)
    {
        // up × side turns up toward side under a positive angle: side (0,0,1) gives axis (1,0,0),
        // which carries (0,1,0) to (0, cos 0.6, sin 0.6).
        Vector3d axis = new Vector3d(0.0, 1.0, 0.0).cross(side, new Vector3d());
        if (axis.lengthSquared() < 1e-8)
        {
            return; // side is vertical or zero: no axis to tip about
        }
        axis.normalize();
        Quaterniond tilt = new Quaterniond().fromAxisAngleRad(
            axis.x, axis.y, axis.z, LEG_TILT);
        for (RigidBody leg : legs)
        {
            leg.driveParent = null;
            // The tilt multiplies on the left of the current rotation, so it turns about the world
            // axis rather than the leg's own; the leg's drive parent is cleared first.
            leg.driveRot.set(tilt).mul(leg.rot);
        }
    }

    /** The legs' drive share: LEG_DRIVE while tipping, 0 after. */
    public static double legDrive(double elapsed)
    {
        // A negative elapsed also gives 0.
        return elapsed >= 0 && elapsed < PUSH_SECONDS ? LEG_DRIVE : 0.0;
    }
}
