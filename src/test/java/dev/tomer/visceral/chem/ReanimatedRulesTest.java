/*
 * Checks ReanimatedRules' formulas with fixed inputs. biteDamage gives 3 for 20, 2 for NaN and 6
 * for 100. chaseSpeed gives 1.0 for both 0.15 and 0, and 0.5 for 0.5. burnsInSun is true only for
 * the first argument set: lowering the brightness from 0.6 to 0.5, or setting the fourth or fifth
 * flag, stops the burning.
 */
package dev.tomer.visceral.chem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ReanimatedRulesTest {
    @Test
    void biteAndChaseStayInTheirBounds() {
        assertEquals(3f, ReanimatedRules.biteDamage(20), 1e-6f);
        assertEquals(2f, ReanimatedRules.biteDamage(Float.NaN));
        assertEquals(6f, ReanimatedRules.biteDamage(100));
        assertEquals(1.0, ReanimatedRules.chaseSpeed(0.15));
        assertEquals(0.5, ReanimatedRules.chaseSpeed(0.5));
        assertEquals(1.0, ReanimatedRules.chaseSpeed(0));
    }

    @Test
    void onlyABareDryBodyUnderBrightOpenSkyBurns() {
        assertTrue(ReanimatedRules.burnsInSun(true, true, 0.6f, false, false, false));
        assertFalse(ReanimatedRules.burnsInSun(true, true, 0.5f, false, false, false));
        assertFalse(ReanimatedRules.burnsInSun(true, true, 0.9f, false, true, false));
        assertFalse(ReanimatedRules.burnsInSun(true, true, 0.9f, true, false, false));
    }
}
