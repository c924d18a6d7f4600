/*
 * Tests RopeRules' pure functions: the counter of taut ticks that decides when a rope snaps, and
 * rope compliance by mass.
 */
package dev.tomer.visceral.tether;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RopeRulesTest {
    @Test
    void aRopeSnapsAfterThirtyStraightTautTicksAndAStrikeRestartsTheCount() {
        int ticks = 0;
        // Twenty-nine taut ticks are one short of snapping.
        for (int i = 0; i < 29; i++) ticks = RopeRules.stretchTicks(ticks, true, false);
        assertFalse(RopeRules.stretchSnaps(ticks));
        // A strike on the next tick resets the count to 0, while a plain taut tick instead takes
        // it to 30, which snaps.
        assertEquals(0, RopeRules.stretchTicks(ticks, true, true));
        ticks = RopeRules.stretchTicks(ticks, true, false);
        assertTrue(RopeRules.stretchSnaps(ticks));
        // A slack tick also resets the count.
        assertEquals(0, RopeRules.stretchTicks(ticks, false, false));
    }

    @Test
    void lightBodiesGiveNoMoreThanAUnitMass() {
        // Masses below 1 count as 1, and going from mass 1 to mass 2 halves compliance.
        assertEquals(RopeRules.compliance(1), RopeRules.compliance(0.5));
        assertEquals(RopeRules.compliance(1) / 2, RopeRules.compliance(2), 1e-12);
    }
}
