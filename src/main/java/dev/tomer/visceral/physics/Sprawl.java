/*
 * Computes fold targets for a ragdoll's legs without touching any solver state. legDirection
 * builds a backward, splayed, slightly lowered direction in a frame made from the lead and dorsal
 * vectors, and isFront picks which splay angle applies. legTurn turns that direction into a
 * rotation composed onto the leg's rest rotation, and drive gives the reach drive share over time.
 * All methods are static and write only into the out arguments they are given.
 */
package dev.tomer.visceral.physics;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The sprawl limb fold, as pure arithmetic: each leg turns toward a direction
 * pointing back along the body, splayed out to its own side and tilted a little
 * down, driven hard while folding and lightly after.
 * <ul>
 *   <li>Reach: the leg turns from its rest direction toward the fold direction.
 *   <li>Hold: after the fold, the legs keep their pose at a lighter drive.
 * </ul>
 * Everything here is pure (target directions and drive shares), so it tests
 * without a joint solver.
 */
public final class Sprawl
{
    private Sprawl() {}

    /** The fold direction's angle from straight down along the dorsal axis. */
    static final double DOWN_ANGLE = Math.toRadians(84);

    /** How far front legs splay out to the side, from straight back. */
    static final double FRONT_OUT = Math.toRadians(14);

    /** How far hind legs splay out to the side, from straight back. */
    static final double HIND_OUT = Math.toRadians(32);

    /** The fold swing angle. */
    public static final double SWING = Math.toRadians(100);

    /** The drive share while folding. */
    public static final double FOLD_DRIVE = 0.3;

    /** The drive share after the fold. */
    public static final double HOLD_DRIVE = 0.12;

    /** The fold duration, in seconds. */
    public static final double FOLD_SECONDS = 0.8;

    /** A weak hold drive share. */
    public static final double LAME_DRIVE = 0.02;

    /**
     * A leg's fold direction: back along {@code lead}, splayed toward the hip's
     * side by {FRONT_OUT} or {HIND_OUT}, and {DOWN_ANGLE} away from straight
     * down along {@code dorsal} (made perpendicular to the lead; world up when
     * the two are parallel). The side is the one the hip lies on. Writes and
     * returns {@code out}.
     */
    public static Vector3d legDirection(
        Vector3d lead, Vector3d dorsal, Vector3d hip, boolean front, Vector3d out)
    {
        Vector3d fwd = new Vector3d(lead).normalize();
        // Removes the dorsal vector's component along fwd, so up is perpendicular to the lead; a
        // dorsal parallel to the lead leaves almost nothing, hence the world-up fallback below.
        Vector3d up = new Vector3d(dorsal).fma(-dorsal.dot(fwd), fwd);
        if (up.lengthSquared() < 1e-8)
            up.set(0, 1, 0);
        up.normalize();
        // fwd, up and side form an orthonormal frame, so the weights below (sin·cos, sin·sin, cos)
        // already give a unit vector and normalize only trims rounding.
        Vector3d side = new Vector3d(fwd).cross(up);
        if (hip.dot(side) < 0)
            side.negate(); // face the hip's side
        double a = front ? FRONT_OUT : HIND_OUT;
        double s = Math.sin(DOWN_ANGLE), c = Math.cos(DOWN_ANGLE);
        // Front leg example: with 84° and 14°, the result is about 0.965 back along the lead,
        // 0.241 toward the hip side and 0.105 down.
        return out
            .set(fwd).mul(-s * Math.cos(a))
            .fma(s * Math.sin(a), side)
            .fma(-c, up)
            .normalize();
    }

    /** Whether a hip lies in front of the centre along the lead. */
    public static boolean isFront(Vector3d lead, Vector3d hip)
    {
        // A hip exactly level with the centre along the lead counts as hind.
        return hip.dot(lead) > 0;
    }

    /**
     * The fold target as a rest-relative rotation: the rotation carrying
     * {@code restDirection} onto {@code direction}, applied after
     * {@code restRel}; just {@code restRel} when either direction is zero.
     */
    public static Quaterniond legTurn(Quaterniond restRel, Vector3d restDirection, Vector3d direction,
        Quaterniond out)
    {
        Vector3d from = new Vector3d(restDirection);
        Vector3d to = new Vector3d(direction);
        if (from.lengthSquared() < 1e-12 || to.lengthSquared() < 1e-12)
            return out.set(restRel);
        from.normalize();
        to.normalize();
        // rotationTo is multiplied on the left, so restRel acts first and the turn from rest to
        // fold direction follows it.
        return out.rotationTo(from, to).mul(restRel);
    }

    /** The reach drive's share at the given elapsed seconds: {FOLD_DRIVE} while folding, {HOLD_DRIVE} after. */
    public static double drive(double elapsed)
    {
        // A negative elapsed also yields HOLD_DRIVE; for example 0.5 s gives 0.3, while exactly
        // 0.8 s already gives 0.12.
        return elapsed >= 0 && elapsed < FOLD_SECONDS ? FOLD_DRIVE : HOLD_DRIVE;
    }
}
