/*
 * Pins two pure calculations: fall damage is nothing up to a three-block drop and infinite height
 * also gives nothing, while a thirteen-block fall gives 10 scaled by 1.5 at a 0.05 rate and plain
 * 10 at a zero rate.
 */
package dev.tomer.visceral.hit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FallAndKnockdownTest {
    @Test
    void fallDamageGrowsWithHeightPastTheSafeDrop() {
        assertEquals(0.0, FallCurve.damage(3.0, 0.05));
        assertEquals(10 * 1.5, FallCurve.damage(13.0, 0.05), 1e-9);
        assertEquals(10.0, FallCurve.damage(13.0, 0.0), 1e-9);
        assertEquals(0.0, FallCurve.damage(Double.POSITIVE_INFINITY, 0.05));
        assertEquals(11 * 1.35, FallCurve.charged(10.0, 1.5, 0.05), 1e-9);
        assertEquals(7.0, FallCurve.charged(10.0, -1, 0.0), 1e-9);
    }

    @Test
    void aBlastKnocksAPlayerDownMoreEasily() {
        // The same numbers give 6 with the last flag set and 30 with the second set, so the flags
        // alone decide the threshold.
        assertEquals(6.0, KnockdownThresholds.player(10, false, 30, true), 1e-9);
        assertEquals(30.0, KnockdownThresholds.player(10, true, 30, false), 1e-9);
    }
}
