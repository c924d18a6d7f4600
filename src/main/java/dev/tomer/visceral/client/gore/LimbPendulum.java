/*
 * Simulates a swinging limb as a unit direction plus an angular velocity, advanced by step from
 * the hinge's successive positions. step derives hinge velocity and acceleration from those
 * positions, so it expects one call per frame with the elapsed time. resync and long gaps clear
 * that memory. A non-finite direction restarts the limb at rest on the next call.
 */
package dev.tomer.visceral.client.gore;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A limb hanging from a hinge, simulated as a damped spherical pendulum with
 * a spring pulling it toward a target direction. Gravity and the hinge's own
 * acceleration swing it.
 */
public final class LimbPendulum {

    public static final double GRAVITY = 20.0;
    /** Spring stiffness at full firmness; LIMP is the floor for both
     *  stiffness and damping. */
    static final double STIFF = 220.0;
    static final double LIMP = 3.0;
    /** Cap on the hinge acceleration fed into the limb. */
    static final double MAX_SHOVE = 80.0;

    /** Integration substep: 1/120 s. */
    private static final double SUBSTEP = 1.0 / 120.0;

    private double length;
    private double stiffness;
    private double damping;
    private final Vector3d dir = new Vector3d();
    private final Vector3d omega = new Vector3d();
    // the hinge's last position, for its velocity
    private final Vector3d lastHinge = new Vector3d();
    // the hinge's last velocity, for its acceleration
    private final Vector3d hingeVel = new Vector3d();
    private boolean started;
    private boolean hasVel;

    public LimbPendulum(double length, double limpness) {
        retune(length, limpness);
    }

    /** Sets the length (at least 0.05) and derives stiffness and damping
     *  from limpness, clamped to [0, 1]. */
    public void retune(double length, double limpness) {
        var limp = Math.max(0.0, Math.min(1.0, limpness));
        // The length floor keeps the gravity term, which divides by length, from blowing up.
        this.length = Math.max(0.05, length);
        // Stiffness falls with the square of limpness while damping falls linearly: limpness 0
        // gives 220 and 8, 0.5 gives 57.25 and 5.5, and 1 gives 3 and 3.
        this.stiffness = LIMP + (STIFF - LIMP) * ((1.0 - limp) * (1.0 - limp));
        this.damping = LIMP + 5.0 * (1.0 - limp);
    }

    /** Advance by {@code dt} seconds, pulled toward {@code restDir} (unit)
     *  while the hinge is at {@code hinge}. The first call only starts the
     *  limb at rest. */
    public void step(Vector3dc restDir, Vector3dc hinge, double dt) {
        if (!started || !Double.isFinite(dir.x)) {
            // first step, or recovery after a blow-up: start at rest
            dir.set(restDir);
            omega.zero();
            lastHinge.set(hinge);
            hasVel = false;
            started = true;
            return;
        }
        // A zero, negative or NaN dt advances nothing.
        if (!(dt > 0)) return;
        var shove = new Vector3d();
        if (dt > 0.1) {
            // long gap: re-anchor at the new hinge instead of treating the jump as motion
            lastHinge.set(hinge);
            hasVel = false;
            dt = 0.05;
        } else {
            // hinge acceleration from finite differences
            var vel = new Vector3d(hinge).sub(lastHinge).div(dt);
            // Acceleration needs two velocity samples, so the first step after a start, resync or
            // long gap gets no shove.
            if (hasVel) {
                shove.set(vel).sub(hingeVel).div(dt);
                var mag = shove.length();
                if (mag > MAX_SHOVE) shove.mul(MAX_SHOVE / mag);
            }
            hingeVel.set(vel);
            hasVel = true;
            lastHinge.set(hinge);
        }
        // gravity minus the hinge's acceleration, as felt in the hinge's frame
        var accel = new Vector3d(0, -GRAVITY, 0).sub(shove);
        // Substeps cap each integration step at 1/120 s: a frame of 0.05 s runs 6 of them, and one
        // of 1/60 s runs 2.
        int substeps = Math.max(1, (int) Math.ceil(dt / SUBSTEP));
        double h = dt / substeps;
        var turn = new Vector3d();
        var g = new Vector3d();
        for (int k = 0; k < substeps; k++) {
            dir.cross(accel, turn).div(length);        // gravity and hinge torque
            dir.cross(restDir, g).mul(stiffness);      // spring toward rest
            turn.add(g).fma(-damping, omega);
            // Velocity is updated first, and the direction is then turned by the new velocity, not
            // the old one.
            omega.fma(h, turn);
            omega.fma(-omega.dot(dir), dir);           // no spin about the limb itself
            var speed = omega.length();
            double angle = speed * h;
            // Tiny angles skip the rotation, which would otherwise divide by a near-zero speed.
            if (angle > 1e-9) dir.rotateAxis(angle,
                    omega.x / speed, omega.y / speed, omega.z / speed);
            dir.normalize();                           // keep unit length
        }
        // A non-finite result clears started, so the next step restarts the limb at rest instead
        // of carrying NaN forward.
        if (!Double.isFinite(dir.x)) started = false;
    }

    /** Re-anchors the hinge memory without moving the limb, so a jump of the
     *  hinge isn't read as motion. */
    public void resync(Vector3dc hinge) {
        lastHinge.set(hinge);
        // Clearing hasVel makes the next step only record velocity, with no shove.
        hasVel = false;
    }

    public Vector3dc direction() {
        return dir;
    }

    /** The rotation from the rest direction to the current one; identity
     *  before the first step. */
    public Quaterniond offset(Vector3dc restDir, Quaterniond dest) {
        if (!started) return dest.identity();
        // rotationTo gives the shortest-arc rotation between the two directions.
        return dest.rotationTo(restDir, dir);
    }

    /** Radians off the rest direction. */
    public double sag(Vector3dc restDir) {
        return started ? dir.angle(restDir) : 0.0;
    }
}
