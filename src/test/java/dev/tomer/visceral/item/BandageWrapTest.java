package dev.tomer.visceral.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class BandageWrapTest {
    @Test
    void aFinishedWrapStopsTheBleedingAndUsesOneBandageButNotWhenNothingBleeds() {
        ServerPlayer player = Joined.player("medic");
        ItemStack bandages = new ItemStack(VisceralItems.BANDAGE.get(), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, bandages);

        bandages.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        bandages.getItem().finishUsingItem(bandages, player.level(), player);
        assertEquals(2, bandages.getCount());

        assertTrue(Combat.contactWound(player, BodyRegion.LEFT_ARM, 4));
        bandages.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        bandages.getItem().finishUsingItem(bandages, player.level(), player);
        assertFalse(Combat.isBleeding(player));
        assertEquals(1, bandages.getCount());
    }
}
