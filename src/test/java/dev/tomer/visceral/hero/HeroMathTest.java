/*
 * Pins down the plain formulas behind the hero powers with worked numbers. They cover gauge costs
 * and refill, charge caps, push fall-off, a thrown body's flight step and the serum's sputter.
 * They also cover beam cuts through limbs and trunks, the beam key's press logic, grip clearance,
 * flight by size and wall force. No level or player is needed; every call takes numbers or JOML
 * vectors.
 */
package dev.tomer.visceral.hero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class HeroMathTest {
    @Test
    void theGaugePaysOnlyWhatItHolds() {
        // A throw is cut to what the gauge pays, a launch refused below its least cost.
        assertEquals(0.5, HeroMath.payableCharge(1.0, 15.0), 1e-9);
        assertEquals(15.0, HeroMath.throwCost(HeroMath.payableCharge(1.0, 15.0)), 1e-9);
        // A launch is refused with -1 at a gauge of 14, while a gauge of 20 pays for a charge of
        // 0.2.
        assertEquals(-1.0, HeroMath.payableLaunch(1.0, 14.0));
        assertEquals(0.2, HeroMath.payableLaunch(1.0, 20.0), 1e-9);
        // No refill right after a spend; winded from empty until well refilled.
        assertEquals(50.0, HeroMath.powerBack(50.0, 5), 1e-9);
        assertEquals(50.5, HeroMath.powerBack(50.0, 40), 1e-9);
        // An empty gauge is winded. A gauge of 20 is winded when the first flag is true, and not
        // when it is false.
        assertTrue(HeroMath.winded(false, 0.0));
        assertTrue(HeroMath.winded(true, 20.0));
        assertFalse(HeroMath.winded(false, 20.0));
    }

    @Test
    void aChargeIsCappedByTheTimeItWasHeld() {
        // 30 ticks held give 0.5, and 500 ticks are capped at a full 1.0.
        assertEquals(0.5, HeroMath.launchCharge(30L), 1e-9);
        assertEquals(1.0, HeroMath.launchCharge(500L), 1e-9);
        // A charge of 1.0 held only 10 ticks is cut to 14/60, but 0.3 held 100 ticks keeps its
        // 0.3.
        assertEquals(14 / 60.0, HeroMath.allowedCharge(1.0, 10L), 1e-9);
        assertEquals(0.3, HeroMath.allowedCharge(0.3, 100L), 1e-9);
    }

    @Test
    void forceFallsOffWithDistanceAndPaidBlowsAreNotPaidTwice() {
        // With radius 8 and top speed 22: 22 at the centre, 11 halfway out at 4, and 0 past the
        // radius at 9.
        assertEquals(22.0, HeroMath.pushSpeed(0.0, 8.0, 22.0), 1e-9);
        assertEquals(11.0, HeroMath.pushSpeed(4.0, 8.0, 22.0), 1e-9);
        assertEquals(0.0, HeroMath.pushSpeed(9.0, 8.0, 22.0));
        assertEquals(0.0, HeroMath.blastRadius(0.2));
        // 20 alone gives 5. 20 against 30 gives nothing, and 30 against 20 gives 5 again.
        assertEquals(5.0, HeroMath.wallDamage(20.0), 1e-6);
        assertEquals(0.0, HeroMath.wallDamage(20.0, 30.0), 1e-6);
        assertEquals(5.0, HeroMath.wallDamage(30.0, 20.0), 1e-6);
    }

    @Test
    void aThrownBodyFallsAndSlowsEachStep() {
        Vector3d v = new Vector3d(10, 0, 0);
        // 20 times the 0.05 step is the 1.0 of fall added, and 0.985 is 1 minus 0.3 times 0.05. v
        // is changed in place, and the move returned is the new speed times the step.
        Vector3d moved = HeroMath.flightStep(v, 20.0, 0.05, 0.3);
        assertEquals(-1.0 * 0.985, v.y, 1e-9);
        assertEquals(9.85, v.x, 1e-9);
        assertEquals(9.85 * 0.05, moved.x, 1e-9);
    }

    @Test
    void theSerumSputtersAsItRunsOut() {
        // Far from empty, at 500, the sputter leaves the full 1.0. At 84 the limit is 0.5 + 0.5 ×
        // 0.84 = 0.92.
        assertEquals(1.0, HeroMath.sputter(500, 3L), 1e-9);
        assertEquals(0.5 + 0.5 * 84 / 100.0, HeroMath.sputterLimit(84), 1e-9);
        // Dips on the ticks the sputter sound plays, and never above the server's cap.
        assertTrue(HeroMath.sputterDip(84, 1L));
        // 84 dips on tick 1 but 90 does not, and the dip stays under the limit.
        assertFalse(HeroMath.sputterDip(90, 1L));
        assertTrue(HeroMath.sputter(84, 1L) < HeroMath.sputterLimit(84));
    }

    @Test
    void aBeamSweptAcrossALimbCutsItWhereItCrossed() {
        // An upright limb from y 1 to 0 at the origin; the beam runs along z.
        Vector3d from = new Vector3d(0, 1, 0), to = new Vector3d(0, 0, 0), side = new Vector3d(1, 0, 0);
        Vector3d at = new Vector3d();
        // The two beam lines lie at x -0.5 and x 0.5, either side of the limb at x 0, so the
        // crossing point written into at sits at the beam's height of 0.5.
        double cut = HeroMath.sweepCrossing(new Vector3d(-0.5, 0.5, -1), new Vector3d(-0.5, 0.5, 1),
                new Vector3d(0.5, 0.5, -1), new Vector3d(0.5, 0.5, 1), from, to, side, 0.15, at);
        assertTrue(HeroMath.sweptOff(cut));
        assertEquals(0.5, at.y, 1e-9);
        // A sweep that stays on one side, or passes above the limb, cuts nothing.
        assertFalse(HeroMath.sweptOff(HeroMath.sweepCrossing(new Vector3d(0.2, 0.5, -1), new Vector3d(0.2, 0.5, 1),
                new Vector3d(0.5, 0.5, -1), new Vector3d(0.5, 0.5, 1), from, to, side, 0.15, at)));
        assertFalse(HeroMath.sweptOff(HeroMath.sweepCrossing(new Vector3d(-0.5, 2, -1), new Vector3d(-0.5, 2, 1),
                new Vector3d(0.5, 2, -1), new Vector3d(0.5, 2, 1), from, to, side, 0.15, at)));
    }

    @Test
    void aSweepRightAcrossTheTrunkHalvesIt() {
        Vector3d half = new Vector3d(0.3, 0.4, 0.15);
        Vector3d way = new Vector3d(0, 0, 1);
        List<Vector3d> across = List.of(new Vector3d(-0.3, 1, 0), new Vector3d(0, 1, 0), new Vector3d(0.3, 1, 0));
        // The three points run across the trunk box centred at y 1, with no rotation, and the
        // halve spans points 0 to 2. The first two alone reach only the middle and give null.
        HeroMath.Halve halve = HeroMath.sweptInTwo(across, way, new Vector3d(0, 1, 0), half, new Quaterniond());
        assertNotNull(halve);
        assertEquals(0, halve.first());
        assertEquals(2, halve.last());
        assertNull(HeroMath.sweptInTwo(across.subList(0, 2), way, new Vector3d(0, 1, 0), half, new Quaterniond()));
    }

    @Test
    void theBeamKeyTurnsOnPerPress() {
        HeroMath.BeamKey key = new HeroMath.BeamKey();
        // A press with the second flag true turns the beam on once. Holding then gives NONE, and
        // letting go gives OFF.
        assertEquals(HeroMath.BeamKey.Turn.ON, key.tick(true, true));
        assertEquals(HeroMath.BeamKey.Turn.NONE, key.tick(true, true));
        assertEquals(HeroMath.BeamKey.Turn.OFF, key.tick(false, true));
        key.tick(true, true);
        key.stopped();
        // Stopped from outside while still held: no new beam until the key is pressed again.
        assertEquals(HeroMath.BeamKey.Turn.NONE, key.tick(true, true));
        key.tick(false, true);
        // Even a fresh press gives NONE when the second flag is false.
        assertEquals(HeroMath.BeamKey.Turn.NONE, key.tick(true, false));
    }

    @Test
    void anEntryNearTheGripIsNotClear() {
        Vector3d fist = new Vector3d(1, 1, 1);
        // (1.2, 1, 1) is 0.2 from the fist, so it is not clear even though it is far from the
        // other point. (2, 1, 1), a full block away, is clear.
        assertFalse(HeroMath.clearOfGrip(new Vector3d(1.2, 1, 1), new Vector3d(9, 9, 9), fist));
        assertTrue(HeroMath.clearOfGrip(new Vector3d(2, 1, 1), fist));
    }

    @Test
    void aBigHeroFliesFasterButNotPastTheCap() {
        // size(0.5) flies at the base 1.0 and size 4.0 at 1.25, both with a cap of 48. A size of
        // 2.0 with 64 gives 256 breaks.
        assertEquals(1.0, HeroTitan.flight(HeroTitan.size(0.5), 48.0), 1e-9);
        assertEquals(1.25, HeroTitan.flight(4.0, 48.0), 1e-9);
        assertEquals(256, HeroTitan.breaks(2.0, 64));
    }

    @Test
    void aWallTakesSquareFastBlowsAndTheGripEasesBack() {
        // With the rest fixed, a second argument of 0.2 or a first of 10 gives no force. A first
        // of 48 gives 1.0, and a last argument of 4.0 raises that to 2.0.
        assertEquals(0.0, HeroSlamMath.wallForce(30.0, 0.2, 16.0, 48.0, 1.0));
        assertEquals(0.0, HeroSlamMath.wallForce(10.0, 1.0, 16.0, 48.0, 1.0));
        assertEquals(1.0, HeroSlamMath.wallForce(48.0, 1.0, 16.0, 48.0, 1.0), 1e-9);
        assertEquals(2.0, HeroSlamMath.wallForce(48.0, 1.0, 16.0, 48.0, 4.0), 1e-9);
        // At 0.0 the slack is SLACK_MOST; at 0.6, past 0.5, it is back to 1.0.
        assertEquals(HeroSlamMath.SLACK_MOST, HeroSlamMath.slack(0.0, 0.5), 1e-9);
        assertEquals(1.0, HeroSlamMath.slack(0.6, 0.5), 1e-9);
    }
}
