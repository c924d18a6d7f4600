/*
 * Computes an angular acceleration that turns a fallen body back toward upright. effort converts
 * the time the body has been still into a weight from 0 to 1, and neckDirection, aim and target
 * build the orientation to reach from a heading. accel turns the rotation still needed into a
 * wanted spin and returns a capped acceleration toward it. apply adds that acceleration over dt to
 * one body, while applyWhole adds it to every part and also gives each part the linear velocity it
 * needs to turn about the shared centre of mass.
 */
package dev.tomer.visceral.physics;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Turns a fallen body back toward upright.
 *
 * <p>Once the body has been still for {@link #WAIT} seconds, an angular acceleration is ramped in over {@link #RAMP}
 * seconds. It turns the body the short way round toward a target orientation built from a heading.
 */
public final class Righting {
    private Righting() {
    }

    /** Seconds the body must be still before help begins. */
    public static final double WAIT = 0.45;

    /** Seconds for the help to grow from nothing to full. */
    public static final double RAMP = 1.1;

    /** The largest angular acceleration the help applies at full effort. */
    public static final double MAX_ACCEL = 200.0;

    /** How fast the turn may be, at most. */
    public static final double MAX_SPIN = 2.6;

    /** Wanted spin per radian of remaining turn. */
    static final double SPIN_PER_ANGLE = 3.0;

    /** How strongly the current spin is pulled toward the wanted spin. */
    static final double TRACK = 45.0;

    public static final double TUMBLE_SPIN = 6.0;

    /**
     * The size of the help: off, rising to full and holding.
     *
     * @param stillFor how long the body has been still, in seconds
     * @param slack    while true, no help is given
     */
    public static double effort(double stillFor, boolean slack) {
        // Written as !(stillFor > WAIT) so a NaN time also gives no help. A time of exactly WAIT
        // gives none either.
        if (slack || !(stillFor > WAIT)) {
            return 0.0;
        }
        // For example, stillFor = 1.0 gives t = (1.0 - 0.45) / 1.1 = 0.5, and the smoothstep gives
        // 0.25 × 2 = 0.5. From WAIT + RAMP onward t stays at 1.
        double t = Math.min(1.0, (stillFor - WAIT) / RAMP);
        return t * t * (3.0 - 2.0 * t); // smoothstep: no abrupt start
    }

    /** How far the neck is raised above the horizontal, in radians. */
    public static final double NECK_RAISE = 0.15;

    /** The body's horizontal forward direction, raised by {@link #NECK_RAISE}. */
    public static Vector3d neckDirection(Vector3d bodyFwd, Vector3d out) {
        // The flattened forward is scaled by cos(NECK_RAISE) and lifted by sin(NECK_RAISE), so the
        // result has unit length and sits NECK_RAISE radians above the horizontal plane.
        return out.set(bodyFwd.x, 0.0, bodyFwd.z).normalize().mul(Math.cos(NECK_RAISE)).add(0.0, Math.sin(NECK_RAISE), 0.0);
    }

    /** The most the aim may turn away from where the body currently points: forty degrees. */
    public static final double AIM_TURN = Math.toRadians(40);

    /**
     * The horizontal direction to aim at: where {@code lead} currently points, turned toward {@code heading} by at most
     * {@link #AIM_TURN}. When {@code lead} is nearly vertical, the heading itself is used.
     */
    public static Vector3d aim(Quaterniond rot, Vector3d lead, Vector3d heading, Vector3d out) {
        // Only the horizontal part of the heading counts. A heading with no horizontal part falls
        // back to +Z, so the normalize below never sees a zero vector.
        Vector3d h = new Vector3d(heading.x, 0.0, heading.z);
        if (h.lengthSquared() < 1e-12) {
            h.set(0.0, 0.0, 1.0);
        }
        h.normalize();
        // Copies lead so the caller's vector is left as it was, then rotates it into world space
        // with the body's current rotation.
        Vector3d now = rot.transform(new Vector3d(lead));
        now.y = 0.0;
        if (now.lengthSquared() < 0.04) { // less than a fifth of the length off the axis: nothing true to say
            // When lead is close to vertical, its horizontal direction is too unstable to steer
            // by, so the flattened heading is returned unchanged.
            return out.set(h);
        }
        return out.set(turnToward(now.normalize(), h, AIM_TURN));
    }

    /** Rotates {@code from} toward {@code to} by at most {@code most}, on the horizontal plane. */
    public static Vector3d turnToward(Vector3d from, Vector3d to, double most) {
        // These are the sine and cosine of the signed angle from `from` to `to` in the x-z plane.
        // atan2 uses only their ratio, so the length of the inputs does not change the angle.
        double sin = from.x * to.z - from.z * to.x;
        double cos = from.x * to.x + from.z * to.z;
        // Clamps the angle to ±most. For example, from (1,0,0) toward (0,0,1) is 90°, and with
        // most at 40° the result is about (0.766, 0, 0.643).
        double angle = Math.max(-most, Math.min(most, Math.atan2(sin, cos)));
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        return new Vector3d(from.x * c - from.z * s, 0.0, from.z * c + from.x * s).normalize();
    }

    /**
     * The target orientation: {@code lead} along the horizontal heading raised by {@code raise}, and {@code dorsal}
     * perpendicular to it, tilted back from straight up by the same angle.
     */
    public static Quaterniond target(Vector3d lead, Vector3d dorsal, Vector3d heading, double raise, Quaterniond out) {
        Vector3d h = new Vector3d(heading.x, 0, heading.z);
        if (h.lengthSquared() < 1e-12) {
            h.set(0, 0, 1);
        }
        h.normalize();
        double c = Math.cos(raise);
        double s = Math.sin(raise);
        // Tilts the heading up by raise and tilts dorsal back from vertical by the same angle, so
        // the two stay perpendicular unit vectors. With raise = 0, lead lies along the heading and
        // dorsal points straight up.
        Vector3d worldLead = new Vector3d(h).mul(c).add(0, s, 0);
        Vector3d worldDorsal = new Vector3d(h).mul(-s).add(0, c, 0);
        return frameToFrame(lead, dorsal, worldLead, worldDorsal, out);
    }

    /** The rotation mapping {@code lead}→{@code worldLead} and {@code dorsal}→{@code worldDorsal}. */
    static Quaterniond frameToFrame(Vector3d lead, Vector3d dorsal, Vector3d worldLead, Vector3d worldDorsal, Quaterniond out) {
        // Both bases are orthonormal. The transpose of local is therefore its inverse, and world ×
        // localᵀ maps each local axis onto the matching world axis.
        Matrix3d local = basis(lead, dorsal);
        Matrix3d world = basis(worldLead, worldDorsal);
        // The final normalize removes rounding drift from the matrix conversion. Note that
        // transpose() changes local in place.
        return out.setFromNormalized(world.mul(local.transpose())).normalize();
    }

    private static Matrix3d basis(Vector3d a, Vector3d b) {
        Vector3d x = new Vector3d(a).normalize();
        // Removes from b its component along x (Gram-Schmidt), so y ends up perpendicular to the
        // lead axis even when the inputs are not quite perpendicular.
        Vector3d y = new Vector3d(b).fma(-b.dot(x), x);
        if (y.lengthSquared() < 1e-10) { // pointing along b: any perpendicular will do
            // Picks world up as the fallback unless x is itself nearly vertical, in which case it
            // picks world X. Then it projects out the x component again.
            y.set(Math.abs(x.y) < 0.9 ? 0 : 1, Math.abs(x.y) < 0.9 ? 1 : 0, 0);
            y.fma(-y.dot(x), x);
        }
        y.normalize();
        // The cross product completes a right-handed frame, so the matrix is a proper rotation and
        // has no mirror.
        Vector3d z = new Vector3d(x).cross(y);
        return new Matrix3d(x, y, z);
    }

    /**
     * The angular acceleration to turn {@code rot} toward {@code target}, capped by {@link #MAX_ACCEL} scaled with
     * the effort.
     */
    public static Vector3d accel(Quaterniond rot, Quaterniond target, Vector3d angVel, double effort, Vector3d out) {
        out.zero();
        if (!(effort > 0)) {
            return out;
        }
        // Multiplying the target by the conjugate of the current rotation gives the world-space
        // rotation that takes the current orientation to the target.
        Quaterniond err = new Quaterniond(target).mul(new Quaterniond(rot).conjugate());
        if (err.w < 0) {
            err.set(-err.x, -err.y, -err.z, -err.w); // the short way round: never spin 330° to avoid turning 30°
        }
        // For a unit quaternion, the length of the vector part is sin(angle/2). Dividing the
        // vector part by it gives the unit rotation axis.
        double sinHalf = Math.sqrt(err.x * err.x + err.y * err.y + err.z * err.z);
        Vector3d want = new Vector3d();
        // When the error is almost nothing, want stays zero, so the result only brakes the current
        // spin at -TRACK × angVel.
        if (sinHalf > 1e-9) {
            double angle = 2.0 * Math.atan2(sinHalf, err.w);
            // The wanted spin grows with the angle left to turn and stops at MAX_SPIN. For
            // example, 30° (0.524 rad) asks for 1.57 rad/s, while 90° would ask for 4.71 and is
            // capped at 2.6.
            want.set(err.x, err.y, err.z).div(sinHalf).mul(Math.min(MAX_SPIN, SPIN_PER_ANGLE * angle));
        }
        // Pulls the spin toward the wanted value. A body at rest that wants 1.57 rad/s gets 45 ×
        // 1.57 ≈ 70.7 rad/s². At effort 0.5 the cap is 100, so that value passes unchanged.
        out.set(want).sub(angVel).mul(TRACK);
        double cap = MAX_ACCEL * Math.min(1.0, effort);
        double len = out.length();
        if (len > cap) {
            // Scales the whole vector down so its direction is kept. Efforts above 1 do not raise
            // the cap past MAX_ACCEL.
            out.mul(cap / len);
        }
        return out;
    }

    /** Applies the turn to a single body. */
    public static void apply(RigidBody body, Quaterniond target, double effort, double dt) {
        // The `!(effort > 0)` form also rejects NaN. Fixed bodies are never turned.
        if (!(effort > 0) || dt <= 0 || body.fixed()) {
            return;
        }
        Vector3d a = accel(body.rot, target, body.angVel, effort, new Vector3d());
        // Explicit Euler: the new spin is angVel + a × dt. The orientation itself is left for the
        // integrator to update.
        body.angVel.fma(dt, a);
    }

    /**
     * Turns the whole body as one about its centre of mass, rather than spinning the torso alone: every part gets the
     * same spin, plus the linear velocity that spin gives it about the centre.
     */
    public static void applyWhole(Iterable<RigidBody> parts, RigidBody torso, Quaterniond target, double effort, double dt) {
        if (!(effort > 0) || dt <= 0 || torso.fixed()) {
            return;
        }
        // The acceleration comes from the torso alone and is then shared by every part.
        Vector3d a = accel(torso.rot, target, torso.angVel, effort, new Vector3d());
        if (a.lengthSquared() < 1e-12) {
            return;
        }
        Vector3d com = new Vector3d();
        double mass = 0;
        // Only movable parts count toward the centre of mass. Fixed parts neither set it nor
        // receive the turn.
        for (RigidBody b : parts) {
            if (!b.fixed()) {
                com.fma(b.mass, b.pos);
                mass += b.mass;
            }
        }
        if (!(mass > 0)) {
            return;
        }
        com.div(mass);
        Vector3d r = new Vector3d();
        Vector3d dv = new Vector3d();
        for (RigidBody b : parts) {
            if (b.fixed()) {
                continue;
            }
            // Every part gets the same spin increment. For a rigid turn, dv = a × r is the
            // tangential change for a part at offset r from the centre, so the limbs swing round
            // together with the torso instead of each spinning in place. Positions do not change
            // inside this loop, so the centre computed above stays valid.
            b.angVel.fma(dt, a);
            r.set(b.pos).sub(com);
            a.cross(r, dv);
            b.vel.fma(dt, dv);
        }
    }
}
