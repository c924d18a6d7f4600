/*
 * Checks that a helper can revive a dying player with a healing potion when the revive request
 * reaches the server from the helper's client and the helper stands close enough. The same request
 * is sent twice: at ten blocks it changes nothing, and at two blocks it revives the player and the
 * potion is drunk down to a glass bottle.
 */
package dev.tomer.visceral.hit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;
import dev.tomer.visceral.net.DyingPacket;
import dev.tomer.visceral.net.VisceralNetwork;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PotionRevivalTest {
    /**
     * The client set by Joined.asClient outlives the test, so it is cleared after each one so
     * later packets don't go out as the medic.
     */
    @AfterEach
    void noClient() {
        Joined.asClient(null);
    }

    @Test
    void aHealingPotionFromAHelpersClientBringsBackADyingPlayerWithinReach() {
        ServerPlayer down = Joined.player("Downed"), medic = Joined.player("Medic");
        down.setPos(0, 0, 200);
        medic.setPos(0, 0, 210);
        // A hundred points of generic damage is far past a player's twenty health, yet he is
        // expected to be dying rather than dead.
        down.hurt(down.damageSources().generic(), 100);
        assertTrue(Dying.isDying(down));
        ItemStack potion = new ItemStack(Items.POTION);
        potion.set(DataComponents.POTION_CONTENTS, new PotionContents(Optional.empty(), List.of(new MobEffectInstance(MobEffects.HEAL, 1))));
        medic.setItemInHand(InteractionHand.MAIN_HAND, potion);
        // From here on, packets sent to the server arrive as if from the medic's client.
        Joined.asClient(medic);

        // At ten blocks the request is refused and he stays dying.
        VisceralNetwork.CHANNEL.sendToServer(new DyingPacket(DyingPacket.REVIVE, down.getId(), false));
        assertTrue(Dying.isDying(down));
        medic.setPos(0, 0, 202);
        VisceralNetwork.CHANNEL.sendToServer(new DyingPacket(DyingPacket.REVIVE, down.getId(), false));
        assertFalse(Dying.isDying(down));
        // The potion in the medic's main hand is what was spent, leaving its empty bottle.
        assertEquals(Items.GLASS_BOTTLE, medic.getMainHandItem().getItem());
    }
}
