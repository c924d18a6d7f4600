/*
 * Tests StreamPacer, which decides on each call, from a time, a stamp and an at-rest flag, whether
 * a body sends a pose, a hold, a hold and then a pose, or nothing. It also tests DragRule's
 * permission checks and its lookup by ordinal.
 */
package dev.tomer.visceral.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StreamPacerTest {
    @Test
    void aBodySendsPosesWhileMovingHoldsAtRestAndAHoldBeforeThePoseOnWaking() {
        StreamPacer pacer = new StreamPacer();
        // The first call sends a pose, and a call 0.01 later is throttled to NONE.
        assertEquals(StreamPacer.Send.POSE, pacer.decide(0.0, 1.0, false));
        assertEquals(StreamPacer.Send.NONE, pacer.decide(0.01, 1.1, false));
        assertEquals(StreamPacer.Send.NONE, pacer.decide(0.2, 1.0, false));
        // Coming to rest sends a hold stamped with the current 1.2.
        assertEquals(StreamPacer.Send.HOLD, pacer.decide(0.2, 1.2, true));
        assertEquals(1.2, pacer.holdStamp());
        assertEquals(StreamPacer.Send.NONE, pacer.decide(0.3, 1.3, true));
        // The resting stamp that the throttle held back goes out as the hold on waking.
        assertEquals(StreamPacer.Send.HOLD_THEN_POSE, pacer.decide(0.4, 1.4, false));
        assertEquals(1.3, pacer.holdStamp());
        assertEquals(StreamPacer.Send.POSE, pacer.decide(0.5, 1.5, false));

        // rested(1.0, 2.0) marks the body at rest. A call 0.01 later is too soon, but at 1.2
        // waking sends a hold stamped one send interval before 2.5.
        pacer.rested(1.0, 2.0);
        assertEquals(StreamPacer.Send.NONE, pacer.decide(1.01, 2.5, false));
        assertEquals(StreamPacer.Send.HOLD_THEN_POSE, pacer.decide(1.2, 2.5, false));
        assertEquals(2.5 - 1.0 / StreamBudget.HZ, pacer.holdStamp(), 1e-9);
    }

    @Test
    void dragRulesAndTheirFallback() {
        assertTrue(DragRule.PVP.allows(true));
        // PVP allows dragging only when passed true; OFF refuses even then.
        assertFalse(DragRule.PVP.allows(false));
        assertFalse(DragRule.OFF.allows(true));
        assertEquals(DragRule.ANYONE, DragRule.byOrdinal(3));
        assertEquals(DragRule.OFF, DragRule.byOrdinal(2));
    }
}
