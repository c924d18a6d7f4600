/*
 * Exercises /visceral revive in both of its outcomes. A player left dying by a lethal blow is
 * brought back to Dying.REVIVED_HEALTH. A player who died outright, because the downed state was
 * switched off, is respawned as a new player object. A result of 1 means the command acted and 0
 * means it refused.
 */
package dev.tomer.visceral.hit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;
import dev.tomer.visceral.config.VisceralConfig;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class ReviveCommandTest {
    @Test
    void aLethalBlowLeavesAPlayerDyingUntilAnOperatorRevivesHim() {
        ServerPlayer p = Joined.player("Fallen");
        Commands commands = p.getServer().getCommands();
        CommandSourceStack op = p.createCommandSourceStack().withPermission(2);

        p.hurt(p.damageSources().generic(), 100.0F);
        assertTrue(Dying.isDying(p));
        assertTrue(p.isAlive());
        // The lowercase name still finds the player Fallen, so the name is matched without regard
        // to case.
        assertEquals(1, commands.performPrefixedCommand(op, "/visceral revive fallen"));
        assertFalse(Dying.isDying(p));
        assertEquals(Dying.REVIVED_HEALTH, p.getHealth());
        // Reviving again returns 0 because he is no longer dying.
        assertEquals(0, commands.performPrefixedCommand(op, "/visceral revive Fallen"));
        // Without permission level 2 the same command is refused.
        assertEquals(0, commands.performPrefixedCommand(p.createCommandSourceStack(), "/visceral revive Fallen"));
    }

    @Test
    void aPlayerWhoDiedOutrightIsRespawnedInstead() {
        ServerPlayer p = Joined.player("Gone");
        Commands commands = p.getServer().getCommands();
        // With downedState off the lethal blow kills outright, and the shared config is restored
        // in finally before anything else runs.
        VisceralConfig.COMMON.downedState.set(false);
        try {
            p.hurt(p.damageSources().generic(), 100.0F);
        } finally {
            VisceralConfig.COMMON.downedState.set(true);
        }
        assertFalse(p.isAlive());
        assertEquals(1, commands.performPrefixedCommand(p.createCommandSourceStack().withPermission(2), "/visceral revive Gone"));
        // Respawning puts a new player object in the list, and the connection now points to it, so
        // the old reference p no longer stands for the player.
        ServerPlayer back = p.getServer().getPlayerList().getPlayer(p.getUUID());
        assertNotSame(p, back);
        assertTrue(back.isAlive());
        assertEquals(back, p.connection.player);
    }
}
