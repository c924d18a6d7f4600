/*
 * Tests BiteBlood's geometry without a level: whether a streak enters a box, whether drops thrown
 * from the bite land back in the head solids built around the jaw, and how drops are planned from
 * the bite point. JAW is built once by JawMath.place from a point at eye height, and all three
 * tests share it.
 */
package dev.tomer.visceral.chem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Random;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class BiteBloodTest {
    private static final JawMath.Jaw JAW = JawMath.place(new Vector3d(0, 1.62, 0), 0, 0, 1, Math.toRadians(70), 1);

    @Test
    void aStreakEntersASolidOnlyWhenItReachesIt() {
        // A box centred at z = 2 on the unit axes. A streak from z = 0 to z = 3 crosses it, the
        // one at x = 1 passes beside it, and the one stopping at z = 1.4 falls short.
        JawMath.Solid box = new JawMath.Solid(new Vector3d(0, 0, 2), new Vector3d(1, 0, 0), new Vector3d(0, 1, 0),
                new Vector3d(0, 0, 1), 0.5, 0.5, 0.5);
        assertTrue(BiteBlood.enters(box, new Vector3d(0, 0, 0), new Vector3d(0, 0, 3)));
        // Beside it, and stopping short of it.
        assertFalse(BiteBlood.enters(box, new Vector3d(1, 0, 0), new Vector3d(1, 0, 3)));
        assertFalse(BiteBlood.enters(box, new Vector3d(0, 0, 0), new Vector3d(0, 0, 1.4)));
    }

    @Test
    void bloodThrownBackIntoTheHeadIsCaughtAndBloodThrownOutIsNot() {
        List<JawMath.Solid> head = BiteBlood.head(JAW);
        // A drop moving back along -z from the bite point lands in one of the head solids within
        // the limit of 20 and gets a non-negative result. A drop moving up and forward gets -1,
        // meaning no solid caught it.
        assertTrue(BiteBlood.caught(head, new BiteBlood.Drop(JAW.bitePoint(), new Vector3d(0, 0, -0.1)), 20) >= 0);
        assertEquals(-1, BiteBlood.caught(head, new BiteBlood.Drop(JAW.bitePoint(), new Vector3d(0, 0.2, 0.3)), 20));
    }

    @Test
    void aPlanThrowsEveryDropFromTheBite() {
        // Seed 7 fixes the random spread, so the 30 drops and their starting points are the same
        // on every run. Each one starts within the jaw's radius of the bite point.
        List<BiteBlood.Drop> drops = BiteBlood.plan(JAW, 30, 0.2, new Random(7));
        assertEquals(30, drops.size());
        for (BiteBlood.Drop d : drops) assertTrue(d.at().distance(JAW.bitePoint()) < JAW.radius());
    }
}
