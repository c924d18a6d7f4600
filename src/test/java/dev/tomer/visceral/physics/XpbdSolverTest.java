/*
 * Drives XpbdSolver step by step on small hand-built ragdolls against stub CollisionWorld
 * implementations. It checks falling, landing, sleeping and waking, slope friction, ropes, nails,
 * joint swing limits, buoyancy and joint drives. Each test owns its solver, settings and ragdoll.
 * The Floor stub gives unit blocks whose tops lie at y = 0, and its solid flag lets a test take
 * the floor away. All solver steps are 1/60 s; only the slope-run check uses 1/240.
 */
package dev.tomer.visceral.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class XpbdSolverTest {
    /** Unit blocks with their tops at y = 0, while {@code solid} is set. */
    static class Floor implements CollisionWorld {
        /**
         * Clearing this empties what collectBoxes returns, which the sleep test uses to pull the
         * floor out from under a resting ragdoll.
         */
        boolean solid = true;

        @Override
        public void collectBoxes(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                                 List<double[]> out) {
            // Boxes exist only between y = -1 and 0, so a query wholly at or above the top, or
            // wholly below y = -1, gets none.
            if (!solid || minY >= 0 || maxY < -1) return;
            // Adds one box for each integer column the query touches; a query from x 0.2 to 1.5
            // yields columns 0 and 1.
            for (int x = (int) Math.floor(minX); x <= Math.floor(maxX); x++)
                for (int z = (int) Math.floor(minZ); z <= Math.floor(maxZ); z++)
                    out.add(new double[]{x, -1, z, x + 1, 0, z + 1});
        }

        @Override
        public boolean isRegionLoaded(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            return true;
        }

        @Override
        public double fluidSurface(double x, double y, double z) { return Double.NaN; }

        @Override
        public boolean isLava(double x, double y, double z) { return false; }
    }

    /** A torso with a head and two legs on ball joints, tilted and spinning as it drops. */
    static Ragdoll body(double y) {
        // The torso has mass 12 and half extents 0.2 by 0.3 by 0.12, and starts tilted and
        // spinning so the landing is not symmetric.
        Ragdoll r = new Ragdoll();
        RigidBody torso = r.addBody(new Vector3d(0.2, 0.3, 0.12), 12);
        torso.pos.set(0.3, y, 0.4);
        torso.rot.rotationXYZ(0.7, 0.2, 0.4);
        torso.angVel.set(2, 0, 1);
        // Head first, then the two legs at x +0.12 and -0.12; each is placed so its own anchor
        // starts on the torso's anchor.
        add(r, torso, new Vector3d(0.12, 0.12, 0.12), 3, new Vector3d(0, 0.3, 0), new Vector3d(0, -0.12, 0));
        add(r, torso, new Vector3d(0.07, 0.3, 0.07), 4, new Vector3d(0.12, -0.3, 0), new Vector3d(0, 0.3, 0));
        add(r, torso, new Vector3d(0.07, 0.3, 0.07), 4, new Vector3d(-0.12, -0.3, 0), new Vector3d(0, 0.3, 0));
        return r;
    }

    private static void add(Ragdoll r, RigidBody parent, Vector3d half, double mass, Vector3d at, Vector3d own) {
        RigidBody b = r.addBody(half, mass);
        b.rot.set(parent.rot);
        // The child's position is the parent's anchor in world space minus the child's own anchor
        // turned by the shared rotation, so the joint starts with zero gap.
        parent.localToWorld(at, b.pos).sub(b.rot.transform(new Vector3d(own)));
        // Both sides get copies of the same quarter turn about Z, so parent and child frames agree
        // when the joint is made.
        Quaterniond down = new Quaterniond().rotationZ(-Math.PI / 2);
        r.addJoint(new Joint(parent, b, at, own, new Quaterniond(down), new Quaterniond(down)));
    }

    static double lowest(Ragdoll r) {
        // Starts high so the first corner always replaces it; the result is the lowest world y
        // over all eight corners of every body.
        double low = Double.MAX_VALUE;
        Vector3d c = new Vector3d();
        for (RigidBody b : r.bodies)
            for (int k = 0; k < 8; k++) {
                // Bits 0, 1 and 2 of k pick the sign on x, y and z; for example, k = 5 gives the
                // corner (+1, -1, +1) times the half extents.
                c.set((k & 1) == 0 ? -1 : 1, (k & 2) == 0 ? -1 : 1, (k & 4) == 0 ? -1 : 1).mul(b.halfExtents);
                // The corner is turned into world space in place, reusing c.
                low = Math.min(low, b.localToWorld(c, c).y);
            }
        return low;
    }

    static double widestJointGap(Ragdoll r) {
        double gap = 0;
        for (Joint j : r.joints)
            gap = Math.max(gap, j.worldAnchorA(new Vector3d()).distance(j.worldAnchorB(new Vector3d())));
        return gap;
    }

    @Test
    void aDroppedRagdollFallsAndComesToRestOnTheFloorInOnePiece() {
        Floor floor = new Floor();
        Ragdoll r = body(3);
        XpbdSolver solver = new XpbdSolver();
        SolverSettings settings = new SolverSettings();
        double start = r.bodies.get(0).pos.y, gap = 0, low = Double.MAX_VALUE;
        // At most 600 steps, ten seconds at 1/60, stopping early once the ragdoll sleeps.
        for (int i = 0; i < 600 && !r.isSleeping(); i++) {
            solver.step(r, floor, 1 / 60.0, settings);
            // The worst gap and the deepest point are kept over the whole fall, so a brief stretch
            // or sink on impact also fails the test.
            gap = Math.max(gap, widestJointGap(r));
            low = Math.min(low, lowest(r));
        }
        assertTrue(r.bodies.get(0).pos.y < start - 2, "fell");
        assertTrue(r.isSleeping(), "came to rest");
        // Allows the body to dip at most 0.05 below the floor top.
        assertTrue(low > -0.05, "never sank through the floor: " + low);
        assertEquals(0, lowest(r), 0.02, "rests on the floor");
        assertTrue(gap < 0.05, "joints held: " + gap);
        assertTrue(r.bodies.get(0).maxImpact > 5, "the landing was recorded");

        // Asleep, it is skipped until the boxes under it change; then it wakes and falls on.
        double rested = r.bodies.get(0).pos.y;
        solver.step(r, floor, 1 / 60.0, settings);
        // Exact equality: a sleeping ragdoll must not move at all during a step.
        assertEquals(rested, r.bodies.get(0).pos.y);
        floor.solid = false;
        // Runs LOOK_EVERY + 30 steps, enough for the missing floor to be found and for the body to
        // drop more than 0.1.
        for (int i = 0; i < XpbdSolver.LOOK_EVERY + 30; i++) solver.step(r, floor, 1 / 60.0, settings);
        assertFalse(r.isSleeping());
        assertTrue(r.bodies.get(0).pos.y < rested - 0.1);
    }

    @Test
    void aSlipperyTopLetsASlideRunLongerThanStone() {
        // A 3 degree slope, starting speed 4 and finer steps of 1/240; only the grip differs
        // between the first two runs.
        double tanL = 0.8, angle = Math.toRadians(3), v0 = 4, dt = 1 / 240.0;
        double stone = BlockGrip.slopeRun(tanL, BlockGrip.of(BlockGrip.STONE), angle, v0, 16, dt);
        double ice = BlockGrip.slopeRun(tanL, BlockGrip.of(0.98), angle, v0, 16, dt);
        // Stone must stop after a positive distance, and ice must slide more than three times as
        // far.
        assertTrue(stone > 0 && ice > stone * 3, stone + " vs " + ice);
        // Too steep for the slippery top to hold: it never stops.
        assertEquals(-1, BlockGrip.slopeRun(tanL, BlockGrip.of(0.98), Math.toRadians(20), v0, 16, dt));
    }

    @Test
    void ropesHoldWithinTheirSlackNailsTearWhenPulledOffAndJointsKeepTheirSwingLimit() {
        XpbdSolver solver = new XpbdSolver();
        SolverSettings settings = new SolverSettings();
        Ragdoll r = new Ragdoll();
        RigidBody hung = r.addBody(new Vector3d(0.1, 0.1, 0.1), 2);
        Pin rope = r.addPin(new Pin(hung, new Vector3d(), new Vector3d(0, 5, 0)));
        rope.rope = true;
        // With slack 0.5 the body may hang at most 0.5 below its fixed point, and the test expects
        // it to settle right at that length.
        rope.slack = 0.5;
        RigidBody nailed = r.addBody(new Vector3d(0.1, 0.1, 0.1), 2);
        nailed.pos.set(3, 5, 0);
        // Left as a plain pin, unlike the rope, so it holds the body at its point.
        Pin nail = r.addPin(new Pin(nailed, new Vector3d(), new Vector3d(3, 5, 0)));
        RigidBody shoulder = r.addBody(new Vector3d(0.1, 0.1, 0.1), 2);
        shoulder.pos.set(6, 5, 0);
        // Frozen so the arm has a fixed parent to sag from.
        shoulder.frozen = true;
        RigidBody arm = r.addBody(new Vector3d(0.3, 0.05, 0.05), 2);
        arm.pos.set(6.3, 5, 0);
        // Identity frames on both sides, so the arm starts at zero swing and gravity then swings
        // it down to the limit the test expects.
        Joint elbow = r.addJoint(new Joint(shoulder, arm, new Vector3d(0.1, 0, 0), new Vector3d(-0.2, 0, 0),
                new Quaterniond(), new Quaterniond()));
        // Set after the other bodies, at its rope's fixed point, so it first falls through the 0.5
        // of slack.
        hung.pos.set(0, 5, 0);
        // Two seconds with an empty world, so only pins, the joint and gravity act.
        for (int i = 0; i < 120; i++) solver.step(r, CollisionWorld.EMPTY, 1 / 60.0, settings);
        assertEquals(0.5, hung.pos.distance(rope.world), 0.02, "hangs taut on its rope");
        assertFalse(nail.broken);
        assertEquals(0, nailed.pos.distance(nail.world), 0.01);
        assertEquals(elbow.swingLimit, elbow.currentSwing(), 0.05, "the arm sags to its swing limit");

        // Carried off by a hand (as HandCarry moves an island), the nail is torn out.
        r.translate(new Vector3d(0, 0.3, 0), r.island(nailed));
        // After two seconds the ragdoll may be asleep; waking it makes the next step act on the
        // move.
        r.wake();
        solver.step(r, CollisionWorld.EMPTY, 1 / 60.0, settings);
        // A 0.3 pull tears the nail in one step, while the rope in the same ragdoll stays whole.
        assertTrue(nail.broken, "torn out");
        assertFalse(rope.broken);
    }

    @Test
    void inWaterATorsoFloatsAtTheSurfaceWhileAHeadSinks() {
        Floor sea = new Floor() {
            @Override
            public double fluidSurface(double x, double y, double z) { return y < 0 ? 0 : Double.NaN; }
        };
        // No floor, so a sinking body keeps going down.
        sea.solid = false;
        Ragdoll r = new Ragdoll();
        RigidBody torso = r.addBody(new Vector3d(0.2, 0.2, 0.2), 10);
        torso.partFloat = Buoyancy.partFloat(true, false, false);
        RigidBody head = r.addBody(new Vector3d(0.2, 0.2, 0.2), 10);
        // Same size and mass as the torso; only partFloat differs, so any difference in depth
        // comes from it.
        head.partFloat = Buoyancy.partFloat(false, true, false);
        head.pos.set(5, 0, 0);
        XpbdSolver solver = new XpbdSolver();
        SolverSettings settings = new SolverSettings();
        for (int i = 0; i < 600; i++) solver.step(r, sea, 1 / 60.0, settings);
        // The torso is 0.4 tall (half extent 0.2), so its expected centre is 0.4 × (0.5 − floats);
        // if floats were 0.5, it would sit at y = 0.
        double floats = Buoyancy.restingDepth(settings.buoyancy, 1, torso.partFloat, false, 0);
        assertEquals(0.4 * (0.5 - floats), torso.pos.y, 0.03, "floats at its resting depth");
        assertTrue(head.pos.y < -2, "sank");
    }

    @Test
    void aDrivenLimbTurnsToItsTargetAgainstItsParent() {
        Ragdoll r = new Ragdoll();
        RigidBody root = r.addBody(new Vector3d(0.2, 0.2, 0.2), 10);
        root.frozen = true;
        RigidBody limb = r.addBody(new Vector3d(0.05, 0.3, 0.05), 2);
        // Hangs under the frozen root, so its top anchor at -0.5 + 0.3 = -0.2 meets the root's
        // anchor at -0.2.
        limb.pos.set(0, -0.5, 0);
        r.addJoint(new Joint(root, limb, new Vector3d(0, -0.2, 0), new Vector3d(0, 0.3, 0),
                new Quaterniond().rotationZ(-Math.PI / 2), new Quaterniond().rotationZ(-Math.PI / 2)));
        limb.driveParent = root;
        // The target turns 0.5 rad about X relative to the root, which stays at identity.
        limb.driveRel.rotateX(0.5);
        limb.driveStrength = 1;
        SolverSettings settings = new SolverSettings();
        // No gravity, so only the drive turns the limb.
        settings.gravity = 0;
        XpbdSolver solver = new XpbdSolver();
        for (int i = 0; i < 60; i++) solver.step(r, CollisionWorld.EMPTY, 1 / 60.0, settings);
        // The angle between the limb and its target is 2·acos|dot|, clamped at 1 so that rounding
        // cannot make acos return NaN; since the root is identity, relative and world rotation
        // coincide.
        assertEquals(0, 2 * Math.acos(Math.min(1, Math.abs(limb.rot.dot(limb.driveRel)))), 0.02);
    }
}
