/*
 * Pins the arithmetic of Healing and LegStrength with fixed inputs; no world or server is needed.
 */
package dev.tomer.visceral.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WoundRulesTest {
    @Test
    void regenClosesAShareOfAWoundAndAQuarterStopsBleeding() {
        // Health rising from 10 to 14 of 20 closes 0.6 of the wound; falling health, or a NaN
        // start, closes nothing.
        assertEquals(0.6f, Healing.closes(10, 14, 20), 1e-5f);
        assertEquals(0f, Healing.closes(14, 10, 20));
        assertEquals(0f, Healing.closes(Float.NaN, 10, 20));
        // Healing past the 20 max closes the whole wound and returns exactly 1.
        assertEquals(1f, Healing.closesOpen(20, 21, 8, 20));
        // The expected share is 2 / (8 + 20/3 − 10) = 2 / 4.667, about 0.43.
        assertEquals(2f / (8 + 20f / 3 - 10), Healing.closesOpen(10, 12, 8, 20), 1e-4f);
        // The boundary is a quarter of max: with a max of 20, 5 stops bleeding and 4.9 does not.
        assertFalse(Healing.stopsBleeding(4.9f, 20));
        assertTrue(Healing.stopsBleeding(5f, 20));
    }

    @Test
    void legsOfBiggerBodiesTakeMoreBlows() {
        // A 0.6 by 1.95 body gives 20 health to its legs.
        assertEquals(20f, LegStrength.sizeHealth(0.6, 1.95), 0.01f);
        // Blows of 5 and of 4 both need 3 to make 20-health legs give way; a blow of 0 never does,
        // which is shown as MAX_VALUE.
        assertEquals(3, LegStrength.blowsToGiveWay(20f, 5f));
        assertEquals(3, LegStrength.blowsToGiveWay(20f, 4f));
        assertEquals(Integer.MAX_VALUE, LegStrength.blowsToGiveWay(20f, 0f));
        // Doubling both dimensions raises the count above 3.
        assertTrue(LegStrength.blowsToGiveWay(LegStrength.sizeHealth(1.2, 3.9), 5f) > 3);
    }
}
