/*
 * Checks a ragdoll after each solve. A body whose state has turned NaN or infinite, or flown
 * absurdly far or fast, means the simulation ran away (2), and the caller drops or resets the
 * body. Speeds above the caps but still sane are cut back to the caps (1). Otherwise 0.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.physics.RigidBody;

/**
 * Catches a ragdoll whose simulation blew up.
 */
final class PhysicsGuard {
    private PhysicsGuard() {}

    /** Blocks per second above which a part's speed is cut back. */
    static final double MAX_SPEED = 60.0;
    /** Radians per second above which a part's spin is cut back. */
    static final double MAX_SPIN = 60.0;
    /** Speeds this many times the cap are no physics, only a blow-up. */
    static final double RUNAWAY = 20.0;
    /** Blocks from the world's middle beyond which a part has flown off for good. */
    static final double FAR = 3.0e7;

    /** 0 when all is well, 1 when some speed was cut back, 2 when the ragdoll blew up. */
    static int check(Ragdoll ragdoll) {
        int out = 0;
        for (RigidBody b : ragdoll.bodies) {
            if (!finite(b.pos.x, b.pos.y, b.pos.z) || !finite(b.vel.x, b.vel.y, b.vel.z)
                    || !finite(b.angVel.x, b.angVel.y, b.angVel.z) || !b.rot.isFinite()
                    || Math.abs(b.pos.x) > FAR || Math.abs(b.pos.y) > FAR || Math.abs(b.pos.z) > FAR) return 2;
            double speed = b.vel.length(), spin = b.angVel.length();
            if (speed > MAX_SPEED * RUNAWAY || spin > MAX_SPIN * RUNAWAY) return 2;
            if (speed > MAX_SPEED) { b.vel.mul(MAX_SPEED / speed); out = 1; }
            if (spin > MAX_SPIN) { b.angVel.mul(MAX_SPIN / spin); out = 1; }
        }
        return out;
    }

    /** All three are finite numbers. */
    static boolean finite(double x, double y, double z) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }
}
