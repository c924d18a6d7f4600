/*
 * Exercises wounds on joined players. In the first test, one player cuts another with an iron
 * sword, and the victim must keep losing health over the following ticks, with the mod's bleeding
 * as the last damage source. In the second, a player with both legs removed is forced into the
 * swimming pose and released once Combat.regrow restores them. Players join through the player
 * list with a fresh Connection rather than being added as bare entities. Each tick helper call
 * advances the server once and then posts an end-phase PlayerTickEvent for the given player.
 */
package dev.tomer.visceral.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.tomer.visceral.Started;

import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;

class PlayerWoundsTest {
    private static ServerPlayer joined(ServerLevel level, String name, double z) {
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), name));
        player.setPos(0, 0, z);
        level.getServer().getPlayerList().placeNewPlayer(new Connection(), player);
        return player;
    }

    /** A server tick, with the end of the player's own tick that the host posts. */
    private static void tick(ServerLevel level, ServerPlayer player) {
        // The supplier is the server's "time left" check; always answering true lets the tick run
        // in full.
        level.getServer().tickServer(() -> true);
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
    }

    @Test
    void aSwordCutKeepsBleedingAfterTheBlow() {
        ServerLevel level = Started.level();
        // The two players stand 1.5 blocks apart along z, so the cut one is within reach of the
        // swordsman.
        ServerPlayer swordsman = joined(level, "cutter", 60), cut = joined(level, "cut", 61.5);
        swordsman.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        swordsman.setXRot(20);
        cut.hurt(level.damageSources().playerAttack(swordsman), 6);
        // Health right after the blow is the baseline; over the 40 ticks that follow (two seconds
        // at 20 ticks a second) it must fall further.
        float afterBlow = cut.getHealth();
        for (int i = 0; i < 40; i++) tick(level, cut);
        assertTrue(cut.getHealth() < afterBlow, cut.getHealth() + " of " + afterBlow);
        // The last damage must come from Combat.BLEEDING, so the loss was bleeding and not the
        // blow itself.
        assertTrue(cut.getLastDamageSource().is(Combat.BLEEDING));
    }

    @Test
    void aPlayerWithoutLegsLiesDownToCrawlAndStandsWhenTheyGrowBack() {
        ServerLevel level = Started.level();
        ServerPlayer player = joined(level, "legless", 70);
        Combat.removeLimb(player, BodyRegion.LEFT_LEG);
        Combat.removeLimb(player, BodyRegion.RIGHT_LEG);
        // One tick is enough for the forced pose to follow the lost legs.
        tick(level, player);
        assertEquals(Pose.SWIMMING, player.getForcedPose());
        Combat.regrow(player);
        tick(level, player);
        // A null forced pose hands the choice of pose back to the game.
        assertNull(player.getForcedPose());
    }
}
