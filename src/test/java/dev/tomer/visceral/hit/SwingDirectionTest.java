package dev.tomer.visceral.hit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class SwingDirectionTest {
    private static final Vec3 SOUTH = new Vec3(0, 0, 1);

    @Test
    void aSweepIsReadAgainstTheBodysFacing() {
        // Facing south (+z), the body's right is -x: a blade moving to +x sweeps to its left, and down.
        SwingDirection.Swing s = SwingDirection.fromTravel(new Vec3(0.6, -0.8, 0.2), SOUTH);
        assertEquals(-0.6, s.lateral(), 1e-9);
        assertEquals(-0.8, s.vertical(), 1e-9);
        // Mostly straight ahead is a thrust; no motion says nothing.
        assertEquals(new SwingDirection.Swing(0, 0), SwingDirection.fromTravel(new Vec3(0.1, 0, 1), SOUTH));
        assertNull(SwingDirection.fromTravel(Vec3.ZERO, SOUTH));
    }

    @Test
    void aBladeSweepingBackNeverDrawsTheBodyToItsWielder() {
        Vec3 push = SwingDirection.physicalPush(new Vec3(0.6, 0, -0.8), SOUTH);
        assertTrue(push.dot(SOUTH) > 0);
        assertEquals(1.0, push.length(), 1e-9);
        assertTrue(push.x > 0.9);
    }

    @Test
    void animationNamesGiveTheSwing() {
        assertEquals(new SwingDirection.Swing(0, 0), SwingDirection.fromBetterCombat("bettercombat:one_handed_stab", false));
        assertEquals(new SwingDirection.Swing(1, -0.1), SwingDirection.fromBetterCombat("two_handed_slash_horizontal_left", false));
        assertNull(SwingDirection.fromBetterCombat("pose_idle", false));
        // A combo step's digit gives the vanilla combo's swing, mirrored when asked.
        assertEquals(new SwingDirection.Swing(-1, -0.1), SwingDirection.fromEpicFight("epicfight:biped/combat/sword_auto2", true));
    }
}
