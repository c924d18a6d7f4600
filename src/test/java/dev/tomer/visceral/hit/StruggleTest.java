/*
 * Pins how many ticks Struggle.takes removes for one press, given the time left, a total, the
 * amount already taken, a share and a cap.
 */
package dev.tomer.visceral.hit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StruggleTest {
    @Test
    void aPressTakesItsShareOfTheTimeLeftUpToTheCap() {
        // A 0.02 share of 200 ticks left is 4, well under the 200 that a 0.5 cap of 400 allows.
        assertEquals(4, Struggle.takes(200, 400, 0, 0.02, 0.5));
        // 198 of the 200 the cap allows are gone, so only 2 more may go.
        assertEquals(2, Struggle.takes(200, 400, 198, 0.02, 0.5));
        assertEquals(0, Struggle.takes(200, 400, 200, 0.02, 0.5));
    }

    @Test
    void aPressNeverTakesTheLastTickAndNoShareTakesNothing() {
        // A share of 2 or 10 ticks that comes to less than one still takes 1, and never the last
        // of 2.
        assertEquals(1, Struggle.takes(2, 400, 0, 0.25, 0.9));
        assertEquals(1, Struggle.takes(10, 400, 0, 0.01, 0.9));
        assertEquals(0, Struggle.takes(200, 400, 0, 0.0, 0.5));
    }
}
