/*
 * Checks that after a sand injection, choosing kit option 1 puts a sand spear straight into the
 * main hand, and that drawing it and letting go throws a single SandSpear entity while the spear
 * item leaves the hand.
 */
package dev.tomer.visceral.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;
import dev.tomer.visceral.chem.Chemistry;
import dev.tomer.visceral.chem.Liquid;
import dev.tomer.visceral.chem.SandKit;
import dev.tomer.visceral.chem.SandSpear;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class SandSpearThrowTest {
    @Test
    void aSandBodyFormsASpearInHandAndThrowsItOnLettingGo() {
        ServerPlayer player = Joined.player("spearman");
        player.moveTo(1200, 0, 0);
        // Before the sand injection, the same choice is refused.
        assertFalse(SandKit.choose(player, (byte) 1));
        assertTrue(Chemistry.inject(player, Liquid.SAND, player));

        assertTrue(SandKit.choose(player, (byte) 1));
        ItemStack spear = player.getMainHandItem();
        assertTrue(spear.getItem() instanceof SandSpearItem);
        spear.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertTrue(player.isUsingItem());
        // Passing the use duration minus 20 as the time left releases the spear as if it had been
        // held for 20 ticks.
        spear.getItem().releaseUsing(spear, player.level(), player, spear.getUseDuration(player) - 20);

        // spearOut reports the spear as thrown, and the 20-block box around the player finds
        // exactly one spear entity.
        assertTrue(SandKit.spearOut(player));
        assertFalse(player.getMainHandItem().getItem() instanceof SandSpearItem);
        assertEquals(1, player.level().getEntitiesOfClass(SandSpear.class, new AABB(1190, -10, -10, 1210, 10, 10)).size());
    }
}
