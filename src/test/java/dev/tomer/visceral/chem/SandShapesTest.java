/*
 * Tests two sand kit shapes chosen by byte code, each undone by choosing the same code again. Code
 * 4 turns the player into a block: he snaps to the centre of his block, his movement speed drops
 * to 0, and the zombie hunting him loses its target. Choosing 4 again restores the speed read
 * beforehand. Code 3 copies the type of the creature the player faces, and that creature also
 * stops hunting.
 */
package dev.tomer.visceral.chem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class SandShapesTest {
    @Test
    void aSandBodyStandsAsABlockThatHuntersLoseAndASecondAskLetsItGo() {
        ServerPlayer player = Joined.player("sandcastle");
        // The off-centre position shows the snap: x 2300.7 goes to 2300.5, and z -3.2 lies in the
        // block from -4 to -3, so it goes to -3.5.
        player.moveTo(2300.7, 0, -3.2);
        Zombie hunter = EntityType.ZOMBIE.create(player.level());
        hunter.setPos(2305, 0, 0);
        player.level().addFreshEntity(hunter);
        hunter.setTarget(player);
        assertTrue(Chemistry.inject(player, Liquid.SAND, player));
        // The speed is read before the block shape is chosen, so the restored value can be
        // compared exactly.
        double speed = player.getAttributeValue(Attributes.MOVEMENT_SPEED);

        assertTrue(SandKit.choose(player, (byte) 4));
        assertTrue(SandKit.isBlock(player));
        assertEquals(2300.5, player.getX());
        assertEquals(-3.5, player.getZ());
        assertEquals(0, player.getAttributeValue(Attributes.MOVEMENT_SPEED));
        assertNull(hunter.getTarget());

        assertTrue(SandKit.choose(player, (byte) 4));
        assertFalse(SandKit.isBlock(player));
        assertEquals(speed, player.getAttributeValue(Attributes.MOVEMENT_SPEED));
    }

    @Test
    void aSandBodyTakesTheShapeOfTheCreatureItLooksAtAndItsKindStopsHunting() {
        ServerPlayer player = Joined.player("shifter");
        // A yaw of 0 faces positive z, so the zombie placed four blocks along z is the creature
        // the player looks at.
        player.moveTo(2400, 0, 0, 0, 0);
        Zombie looked = EntityType.ZOMBIE.create(player.level());
        looked.setPos(2400, 0, 4);
        player.level().addFreshEntity(looked);
        looked.setTarget(player);
        assertTrue(Chemistry.inject(player, Liquid.SAND, player));

        assertTrue(SandKit.choose(player, (byte) 3));
        assertEquals(EntityType.ZOMBIE, SandKit.morphType(player));
        assertNull(looked.getTarget());
        assertTrue(SandKit.choose(player, (byte) 3));
        assertNull(SandKit.morphOf(player));
    }
}
