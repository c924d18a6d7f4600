/*
 * Checks three ways a filled syringe refuses or changes its use, driving the item and the Forge
 * event bus directly against one joined player whose main hand is refilled between steps. An acid
 * dose taken without sneaking must fail. A carnivore serum clicked on a zombie must be cancelled.
 * A diamond syringe must come back as plain syringes with its count kept.
 */
package dev.tomer.visceral.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;
import dev.tomer.visceral.chem.Liquid;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class SyringeRefusalTest {
    /**
     * Replaces whatever the player held, so each step starts from a fresh stack; the returned
     * stack is the one now in hand.
     */
    private static ItemStack hold(ServerPlayer player, Liquid liquid, int count) {
        ItemStack stack = new ItemStack(VisceralItems.FILLED.get(liquid).get(), count);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    @Test
    void aHarmfulSelfDoseNeedsASneakACarnivoreSerumIsForPlayersAndARetiredOneIsEmptied() {
        ServerPlayer player = Joined.player("refused");
        ItemStack acid = hold(player, Liquid.ACID, 1);
        // The player never sneaks in this test, so using acid on itself is expected to fail and
        // start no use.
        assertEquals(InteractionResult.FAIL, acid.getItem().use(player.level(), player, InteractionHand.MAIN_HAND).getResult());
        assertFalse(player.isUsingItem());

        hold(player, Liquid.CARNIVORE, 1);
        Zombie zombie = EntityType.ZOMBIE.create(player.level());
        player.level().addFreshEntity(zombie);
        // Posted through the bus rather than calling the item, so the refusal has to come from a
        // listener that cancels the click with FAIL.
        PlayerInteractEvent.EntityInteract click = new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, zombie);
        MinecraftForge.EVENT_BUS.post(click);
        assertTrue(click.isCanceled());
        assertEquals(InteractionResult.FAIL, click.getCancellationResult());
        assertFalse(player.isUsingItem());

        ItemStack diamond = hold(player, Liquid.DIAMOND, 3);
        // The result is ignored; what counts is that the held item became the empty syringe and
        // all three of the stack were kept.
        diamond.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertSame(VisceralItems.SYRINGE.get(), player.getMainHandItem().getItem());
        assertEquals(3, player.getMainHandItem().getCount());
    }
}
