/*
 * Checks that drowsiness doses stack on a joined player. Two doses cut movement speed to three
 * quarters of its starting value and leave the sprint on. A third dose cuts speed to 0.6 and ends
 * the sprint. Each check follows a server tick, so whatever the dose changed has had a tick to
 * take hold.
 */
package dev.tomer.visceral.sleep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

class DrowsySlowsTest {
    @Test
    void eachDoseSlowsMoreAndFromTheThirdASprintStops() {
        ServerPlayer player = Joined.player("drowsy");
        double speed = player.getAttributeValue(Attributes.MOVEMENT_SPEED);
        player.setSprinting(true);
        assertTrue(Drowsy.dose(player, null));
        assertTrue(Drowsy.dose(player, null));
        player.getServer().tickServer(() -> true);
        assertTrue(player.isSprinting());
        // The expected speed is a factor of the speed read before any dose, not of the previous
        // step, so 0.75 and then 0.6 are both measured from the same base.
        assertEquals(speed * 0.75, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);

        assertTrue(Drowsy.dose(player, null));
        player.getServer().tickServer(() -> true);
        assertFalse(player.isSprinting());
        assertEquals(speed * 0.6, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
    }
}
