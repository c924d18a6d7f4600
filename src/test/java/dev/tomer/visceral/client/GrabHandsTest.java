/*
 * Checks which hands a grip may use, given lost arms and which hands are already busy, and the
 * time shape of a throw's push.
 */
package dev.tomer.visceral.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.tomer.visceral.client.GrabHands.Hands;
import dev.tomer.visceral.combat.BodyRegion;

import org.junit.jupiter.api.Test;

class GrabHandsTest {
    @Test
    void theGripUsesOnlyHandsThatAreThereAndFree() {
        // Losing the right arm leaves only the left hand.
        assertEquals(Hands.LEFT, GrabHands.arms(BodyRegion.RIGHT_ARM.bit()));
        // With both arm bits set there is no hand left to grip with.
        assertEquals(Hands.NONE, GrabHands.arms(BodyRegion.RIGHT_ARM.bit() | BodyRegion.LEFT_ARM.bit()));
        // With both hands available and the flag true, the grip takes the right hand alone.
        assertEquals(Hands.RIGHT, GrabHands.oneHand(true, Hands.BOTH));
        assertEquals(Hands.RIGHT, GrabHands.oneHand(false, Hands.RIGHT));
        assertEquals(Hands.LEFT, GrabHands.ropeHand(true, false, true));
        assertEquals(Hands.NONE, GrabHands.ropeHand(true, false, false));
        // The hands travel in the low two bits of the arm packet's flags.
        assertEquals(Hands.BOTH, Hands.ofBits(Hands.BOTH.bits() | 4 | 8));
    }

    @Test
    void aThrowPushesOnlyWithinItsPulse() {
        assertEquals(0, GrabHands.throwPush(-0.1));
        // The push peaks at 1 halfway through THROW_SECONDS and is 0 before the pulse starts and
        // at its end.
        assertEquals(1, GrabHands.throwPush(GrabHands.THROW_SECONDS / 2), 1e-9);
        assertEquals(0, GrabHands.throwPush(GrabHands.THROW_SECONDS));
    }
}
