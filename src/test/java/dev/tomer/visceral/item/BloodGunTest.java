/*
 * Checks that using the blood gun while sneaking starts no item use on the server side.
 */
package dev.tomer.visceral.item;

import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.tomer.visceral.Joined;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class BloodGunTest {
    @Test
    void aSneakingRightClickStartsNoUseOnTheServer() {
        ServerPlayer player = Joined.player("hoser");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(VisceralItems.BLOOD_GUN.get()));
        // Only the sneaking case is checked here; the use call's result is ignored, and the
        // player's using state is what the test asserts.
        player.setShiftKeyDown(true);
        player.getMainHandItem().getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertFalse(player.isUsingItem());
    }
}
