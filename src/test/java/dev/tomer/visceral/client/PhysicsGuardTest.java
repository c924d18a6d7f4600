/*
 * Checks PhysicsGuard.check on a one-body ragdoll: 0 for sane motion, 1 when the speed or spin was
 * cut back to the caps, and 2 for a blow-up.
 */
package dev.tomer.visceral.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.physics.RigidBody;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class PhysicsGuardTest {
    /**
     * Builds a ragdoll with one box of half-size 0.25 and mass 1, and hands that body back through
     * the array.
     */
    private static Ragdoll one(RigidBody[] out) {
        Ragdoll r = new Ragdoll();
        out[0] = r.addBody(new Vector3d(0.25, 0.25, 0.25), 1.0);
        return r;
    }

    @Test
    void saneBodiesPassAndFastOnesAreCutBackToTheCap() {
        RigidBody[] b = new RigidBody[1];
        Ragdoll r = one(b);
        b[0].vel.set(3, -2, 1);
        // A speed of √14, about 3.74, passes unchanged.
        assertEquals(0, PhysicsGuard.check(r));
        b[0].vel.set(0, -2 * PhysicsGuard.MAX_SPEED, 0);
        b[0].angVel.set(2 * PhysicsGuard.MAX_SPIN, 0, 0);
        // Twice the speed cap and twice the spin cap are each scaled down to the cap, and both are
        // reported as a single 1.
        assertEquals(1, PhysicsGuard.check(r));
        assertEquals(PhysicsGuard.MAX_SPEED, b[0].vel.length(), 1e-9);
        assertEquals(PhysicsGuard.MAX_SPIN, b[0].angVel.length(), 1e-9);
    }

    @Test
    void nonFiniteStateOrRunawaySpeedIsABlowUp() {
        RigidBody[] b = new RigidBody[1];
        Ragdoll r = one(b);
        b[0].pos.set(0, Double.NaN, 0);
        assertEquals(2, PhysicsGuard.check(r));
        // A finite position is put back, so the next blow-up comes only from speed.
        b[0].pos.set(0, 64, 0);
        // Twice the runaway bound, MAX_SPEED times RUNAWAY, counts as a blow-up and not as a cut.
        b[0].vel.set(PhysicsGuard.MAX_SPEED * PhysicsGuard.RUNAWAY * 2, 0, 0);
        assertEquals(2, PhysicsGuard.check(r));
    }
}
