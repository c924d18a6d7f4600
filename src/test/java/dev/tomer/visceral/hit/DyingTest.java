/*
 * Checks the dying state. A player hit by a zombie for 100 is left alive and dying instead of
 * killed, and further blows are refused with health unchanged. With bleed-out set to one second,
 * the player lives through the first 19 server ticks and dies on the 20th, leaving the dying
 * state.
 */
package dev.tomer.visceral.hit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.tomer.visceral.Started;
import dev.tomer.visceral.config.VisceralConfig;

import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;

class DyingTest {
    @Test
    void aFatalBlowLeavesAPlayerDyingAndSparedFurtherBlowsUntilBledOut() {
        ServerLevel level = Started.level();
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "bledOut"));
        player.setPos(0, 0, -30);
        level.getServer().getPlayerList().placeNewPlayer(new Connection(), player);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(0, 0, -29);
        level.addFreshEntity(zombie);

        // hurt still reports true for the fatal blow, though the player stays alive.
        assertTrue(player.hurt(level.damageSources().mobAttack(zombie), 100));
        assertTrue(player.isAlive());
        assertTrue(Dying.isDying(player));
        // Kept so the refused second blow can be shown to change nothing.
        float left = player.getHealth();
        assertFalse(player.hurt(level.damageSources().mobAttack(zombie), 100));
        assertEquals(left, player.getHealth());

        // With a second to bleed out, the player dies for real once it has passed.
        int was = VisceralConfig.COMMON.bleedOutSeconds.get();
        VisceralConfig.COMMON.bleedOutSeconds.set(1);
        try {
            // At 20 ticks a second, 20 steps make up the one second of bleeding.
            for (int i = 0; i < 20; i++) {
                level.getServer().tickServer(() -> true);
                // The player's end-of-tick event is posted by hand after each server tick.
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
                // Death is allowed only on the last step, when i is 19.
                assertTrue(player.isAlive() || i == 19, "died at tick " + i);
            }
        } finally {
            VisceralConfig.COMMON.bleedOutSeconds.set(was);
        }
        assertFalse(player.isAlive());
        // Once dead, the player no longer counts as dying.
        assertFalse(Dying.isDying(player));
    }
}
