/*
 * Checks the decision functions behind grab and body input. Each function takes flags, ticks or
 * times and returns an enum or a boolean, so every test calls them directly without a running
 * client. The tests cover how a click on a body is routed, how the held item is classed, the
 * fallback and quiet timers, whether a body can be punched, the latches that block a re-grab,
 * telling a tap from a hold, mouth and hand handover, jaw restarts, and the power key.
 */
package dev.tomer.visceral.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.adapt.WeaponKind;
import dev.tomer.visceral.chem.JawMath;
import dev.tomer.visceral.client.GrabInput.BPress;
import dev.tomer.visceral.client.GrabInput.CarnivoreV;
import dev.tomer.visceral.client.GrabInput.Click;
import dev.tomer.visceral.client.GrabInput.Handover;
import dev.tomer.visceral.client.GrabInput.Held;
import dev.tomer.visceral.client.GrabInput.MouthMove;
import dev.tomer.visceral.client.GrabInput.Power;
import dev.tomer.visceral.hit.WeaponType;

import org.junit.jupiter.api.Test;

class GrabInputTest {
    @Test
    void aClickOnABodyPunchesCutsStrikesOrWaitsForTheSwing() {
        // With the second flag false, no click on a body is routed, even with an empty hand.
        assertEquals(Click.NONE, GrabInput.route(false, false, false, false, Held.EMPTY, false));
        // The third flag set blocks the punch that an empty hand would otherwise throw.
        assertEquals(Click.NONE, GrabInput.route(false, true, true, false, Held.EMPTY, false));
        // An item classed OTHER gets no body action at all.
        assertEquals(Click.NONE, GrabInput.route(false, true, false, false, Held.OTHER, false));
        assertEquals(Click.PUNCH, GrabInput.route(false, true, false, false, Held.EMPTY, false));
        assertEquals(Click.SLASH, GrabInput.route(false, true, false, false, Held.SHARP, false));
        assertEquals(Click.STRIKE, GrabInput.route(false, true, false, false, Held.BLUNT, false));
        // The fourth flag turns the bare punch into one that waits for the swing.
        assertEquals(Click.PUNCH_AFTER_SWING, GrabInput.route(false, true, false, true, Held.EMPTY, false));
        // The sixth flag makes a sharp item swing instead of slash.
        assertEquals(Click.SWING, GrabInput.route(false, true, false, false, Held.SHARP, true));
        // Only the punch swallows the press; a slash needs the attack key that follows it.
        assertTrue(GrabInput.takesPress(Click.PUNCH));
        assertFalse(GrabInput.takesPress(Click.SLASH));
    }

    @Test
    void theHandIsClassedByWhatItHolds() {
        // The first flag marks the hand empty whatever kind and type are passed.
        assertEquals(Held.EMPTY, GrabInput.held(true, WeaponKind.OTHER, WeaponType.BLUNT, false));
        // The last flag forces OTHER even for a blunt type.
        assertEquals(Held.OTHER, GrabInput.held(false, WeaponKind.OTHER, WeaponType.BLUNT, true));
        // A bow is OTHER even though its type is blunt.
        assertEquals(Held.OTHER, GrabInput.held(false, WeaponKind.BOW, WeaponType.BLUNT, false));
        assertEquals(Held.SHARP, GrabInput.held(false, WeaponKind.AXE, WeaponType.CHOP, false));
        assertEquals(Held.BLUNT, GrabInput.held(false, WeaponKind.TOOL, WeaponType.BLUNT, false));
    }

    @Test
    void aQueuedHitFallsBackAfterItsSwingUnlessAModAnswersIt() {
        // Half of BARE_WAIT after the queue time at 10 is too early for the fallback; the full
        // wait is due.
        assertFalse(GrabInput.fallbackDue(10, 10 + GrabInput.BARE_WAIT / 2, false, false));
        assertTrue(GrabInput.fallbackDue(10, 10 + GrabInput.BARE_WAIT, false, false));
        // The third flag, set, stops the fallback even after the wait.
        assertFalse(GrabInput.fallbackDue(10, 10 + GrabInput.BARE_WAIT, true, false));
        assertFalse(GrabInput.fallbackDue(10, 20, true, true));
        assertTrue(GrabInput.fallbackStale(10, 10 + GrabInput.STALE + 0.1));
        // The quiet window includes its end at exactly QUIET and is over 0.1 later.
        assertTrue(GrabInput.quietAfterFallback(10, 10 + GrabInput.QUIET));
        assertFalse(GrabInput.quietAfterFallback(10, 10 + GrabInput.QUIET + 0.1));
    }

    @Test
    void aBodyOutOfSightSunkOwnOrAroundTheEyeIsNotPunched() {
        // All-zero inputs mean the body is there, so null is returned.
        assertNull(GrabInput.punchable(0, 0, false, false));
        // A last-seen value of Long.MAX_VALUE reads as out of sight.
        assertEquals(GrabInput.NotThere.UNSEEN, GrabInput.punchable(Long.MAX_VALUE, 0, false, false));
        // Exactly SUNK already counts as sunk.
        assertEquals(GrabInput.NotThere.SUNK, GrabInput.punchable(0, GrabInput.SUNK, false, false));
        assertEquals(GrabInput.NotThere.OWN, GrabInput.punchable(0, 0, true, false));
        assertEquals(GrabInput.NotThere.INSIDE, GrabInput.punchable(0, 0, false, true));
        // The limit follows the second argument, 2.0 plus PAST_BLOCK, not the larger 4.5.
        assertEquals(2.0 + GrabInput.PAST_BLOCK, GrabInput.punchLimit(4.5, 2.0), 1e-9);
    }

    @Test
    void aLetGoWithTheKeyDownBlocksTheNextGrabUntilTheKeyComesUp() {
        GrabInput.Latch latch = new GrabInput.Latch();
        // Letting go while the key is still down arms the latch.
        latch.released(true);
        latch.tick(true);
        assertTrue(latch.blocksGrab());
        // The key coming up clears the latch, so the next grab is allowed.
        latch.tick(false);
        assertFalse(latch.blocksGrab());
        GrabInput.Thrown thrown = new GrabInput.Thrown();
        // Notes entity 7 as thrown at time 100; the block applies only to that id and lasts BLOCK
        // seconds.
        thrown.note(7, 100);
        assertTrue(thrown.blocks(7, 100.1));
        assertFalse(thrown.blocks(8, 100.1));
        assertFalse(thrown.blocks(7, 100 + GrabInput.Thrown.BLOCK + 0.01));
    }

    @Test
    void theBiteAndBeamKeysTellATapFromAHold() {
        // A release after 2 of 6 ticks bites, a hold at 5 of 6 waits, and reaching 6 of 6 opens
        // the jaw.
        assertEquals(CarnivoreV.BITE, GrabInput.carnivoreV(false, 2, 6));
        assertEquals(CarnivoreV.WAIT, GrabInput.carnivoreV(true, 5, 6));
        assertEquals(CarnivoreV.OPEN, GrabInput.carnivoreV(true, 6, 6));
        // A hold counts from exactly HOLD_TICKS, one tick short gives nothing yet.
        assertEquals(BPress.NONE, GrabInput.bPress(true, GrabInput.HOLD_TICKS - 1, false));
        assertEquals(BPress.HOLD, GrabInput.bPress(true, GrabInput.HOLD_TICKS, false));
        // On release, the third flag set means the hold already fired, so no tap follows.
        assertEquals(BPress.NONE, GrabInput.bPress(false, GrabInput.HOLD_TICKS, true));
        assertEquals(BPress.TAP, GrabInput.bPress(false, 2, false));
    }

    @Test
    void theMouthDrawsTossesAndKeepsWhatTheHandGivesIt() {
        // With the third flag set, the mouth only tosses once the fourth flag is set too.
        assertEquals(MouthMove.DRAW, GrabInput.mouthMove(true, true, false, false));
        assertEquals(MouthMove.NONE, GrabInput.mouthMove(true, true, true, false));
        assertEquals(MouthMove.TOSS, GrabInput.mouthMove(true, true, true, true));
        assertEquals(MouthMove.NONE, GrabInput.mouthMove(false, true, false, true));
        assertTrue(GrabInput.mouthKeeps(false, false, false));
        assertFalse(GrabInput.mouthKeeps(false, false, true));
        assertTrue(GrabInput.pullsToMouth(false, false, true));
        assertFalse(GrabInput.pullsToMouth(true, false, false));
        assertTrue(GrabInput.handKeeps(true, false, false));
        assertFalse(GrabInput.handKeeps(true, true, false));
        assertFalse(GrabInput.handKeeps(true, false, true));
        // Carnivore serum hands the grabbed body to the mouth, sand serum lets it go, and with the
        // second and third flags swapped sand keeps it.
        assertEquals(Handover.TO_MOUTH, GrabInput.serumHandover(GrabInput.Serum.CARNIVORE, true, false, false));
        assertEquals(Handover.LET_GO, GrabInput.serumHandover(GrabInput.Serum.SAND, true, false, false));
        assertEquals(Handover.KEEP, GrabInput.serumHandover(GrabInput.Serum.SAND, false, true, false));
    }

    @Test
    void aServerJawStateRestartsTheSwingOnlyWhenItIsANewOne() {
        // A new mode from the server restarts the swing at once.
        assertTrue(GrabInput.restartsJaw(JawMath.Mode.TAP, 100, true, 0, JawMath.Mode.HOLD, 103, 104));
        // The same mode within ANSWER_TICKS of the local start at 100 is the same swing, so there
        // is no restart.
        assertFalse(GrabInput.restartsJaw(JawMath.Mode.TAP, 100, true, 0, JawMath.Mode.TAP, 103, 104));
        // The same mode arriving past ANSWER_TICKS counts as a new swing.
        assertTrue(GrabInput.restartsJaw(JawMath.Mode.TAP, 100, true, 0, JawMath.Mode.TAP, 103, 100 + GrabInput.ANSWER_TICKS + 1));
        // With the flag false and a known start at 103, a state at 104 is the same swing and one
        // at 130 is new.
        assertFalse(GrabInput.restartsJaw(JawMath.Mode.TAP, 100, false, 103, JawMath.Mode.TAP, 104, 120));
        assertTrue(GrabInput.restartsJaw(JawMath.Mode.TAP, 100, false, 103, JawMath.Mode.TAP, 130, 140));
    }

    @Test
    void thePowerKeyFollowsTheFormTheSerumAndTheHands() {
        // The first flag selects SAND only when the last flag allows it; otherwise nothing.
        assertEquals(Power.SAND, GrabInput.power(true, false, false, true));
        assertEquals(Power.NONE, GrabInput.power(true, false, false, false));
        // With the first flag clear, the second flag picks PUSH over CLAP.
        assertEquals(Power.PUSH, GrabInput.power(false, true, true, false));
        assertEquals(Power.CLAP, GrabInput.power(false, false, true, false));
    }
}
