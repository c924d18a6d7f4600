/*
 * Checks the filled syringe's hold on a mob. An interaction on the zombie is cancelled and starts
 * using the syringe, and finishing the use injects the liquid and puts an empty syringe in the
 * hand. If the target has moved away before the use finishes, nothing is injected and the filled
 * syringe stays, so reach is checked again at the finish.
 */
package dev.tomer.visceral.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;
import dev.tomer.visceral.chem.Liquid;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class SyringeInjectTest {
    @Test
    void aHeldSyringeStartedOnAMobInjectsItAndGivesBackAnEmptyOne() {
        ServerPlayer player = Joined.player("nurse");
        ServerLevel level = player.serverLevel();
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(1, 0, 0);
        level.addFreshEntity(zombie);
        // Health 4 makes the life liquid's effect visible as a return to full health.
        zombie.setHealth(4);
        ItemStack syringe = new ItemStack(VisceralItems.FILLED.get(Liquid.LIFE).get());
        player.setItemInHand(InteractionHand.MAIN_HAND, syringe);

        PlayerInteractEvent.EntityInteract click = new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, zombie);
        MinecraftForge.EVENT_BUS.post(click);
        assertTrue(click.isCanceled());
        // The very stack in hand is now the item in use, so the hold began from the click.
        assertSame(syringe, player.getUseItem());

        syringe.getItem().finishUsingItem(syringe, level, player);
        assertEquals(zombie.getMaxHealth(), zombie.getHealth());
        // The main hand now holds the plain syringe item in place of the filled one.
        assertSame(VisceralItems.SYRINGE.get(), player.getMainHandItem().getItem());
    }

    @Test
    void aTargetThatMovedOutOfReachEndsTheHoldWithNothingUsed() {
        ServerPlayer player = Joined.player("far");
        ServerLevel level = player.serverLevel();
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(1, 0, 0);
        level.addFreshEntity(zombie);
        zombie.setHealth(4);
        ItemStack syringe = new ItemStack(VisceralItems.FILLED.get(Liquid.LIFE).get());
        player.setItemInHand(InteractionHand.MAIN_HAND, syringe);
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, zombie));

        // The zombie is moved from x 1 to x 7 between the click and the finish.
        zombie.setPos(7, 0, 0);
        syringe.getItem().finishUsingItem(syringe, level, player);
        // Its health stays 4, and the same single filled syringe remains in the hand.
        assertEquals(4, zombie.getHealth());
        assertSame(syringe, player.getMainHandItem());
        assertEquals(1, syringe.getCount());
    }
}
