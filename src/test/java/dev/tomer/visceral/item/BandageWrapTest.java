/*
 * Checks bandage use on oneself and on another player. Using and finishing a bandage stops
 * bleeding and spends one bandage, but when nothing bleeds the stack is left whole. On another
 * player, only a sneaking interaction is taken over and its event cancelled, and finishing the
 * hold then treats the patient instead of the medic.
 */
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
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class BandageWrapTest {
    @Test
    void aFinishedWrapStopsTheBleedingAndUsesOneBandageButNotWhenNothingBleeds() {
        ServerPlayer player = Joined.player("medic");
        ItemStack bandages = new ItemStack(VisceralItems.BANDAGE.get(), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, bandages);

        bandages.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        bandages.getItem().finishUsingItem(bandages, player.level(), player);
        // Nothing was bleeding yet, so the full count of 2 remains.
        assertEquals(2, bandages.getCount());

        // contactWound returns true when it opens a wound, which gives the medic something to
        // wrap.
        assertTrue(Combat.contactWound(player, BodyRegion.LEFT_ARM, 4));
        bandages.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        bandages.getItem().finishUsingItem(bandages, player.level(), player);
        assertFalse(Combat.isBleeding(player));
        assertEquals(1, bandages.getCount());
    }

    @Test
    void aSneakingClickOnAnotherPlayerWrapsHimButAPlainClickStartsNothing() {
        ServerPlayer medic = Joined.player("field medic");
        ServerPlayer hurt = Joined.player("patient");
        hurt.moveTo(1, 0, 0);
        assertTrue(Combat.contactWound(hurt, BodyRegion.RIGHT_LEG, 4));
        ItemStack bandage = new ItemStack(VisceralItems.BANDAGE.get());
        medic.setItemInHand(InteractionHand.MAIN_HAND, bandage);

        PlayerInteractEvent.EntityInteract plain = new PlayerInteractEvent.EntityInteract(medic, InteractionHand.MAIN_HAND, hurt);
        MinecraftForge.EVENT_BUS.post(plain);
        // Without sneaking the event is left alone, so the ordinary interaction goes on.
        assertFalse(plain.isCanceled());
        medic.setShiftKeyDown(true);
        PlayerInteractEvent.EntityInteract click = new PlayerInteractEvent.EntityInteract(medic, InteractionHand.MAIN_HAND, hurt);
        MinecraftForge.EVENT_BUS.post(click);
        // The cancel marks the click as taken over by the bandage.
        assertTrue(click.isCanceled());
        // Finishing is called on the medic, yet the patient's bleeding stops, so the target of the
        // click is kept for the hold, and the single bandage is used up.
        bandage.getItem().finishUsingItem(bandage, medic.level(), medic);
        assertFalse(Combat.isBleeding(hurt));
        assertTrue(bandage.isEmpty());
    }
}
