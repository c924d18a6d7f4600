package dev.tomer.visceral.hit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;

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
        assertEquals(1, commands.performPrefixedCommand(op, "/visceral revive fallen"));
        assertFalse(Dying.isDying(p));
        assertEquals(Dying.REVIVED_HEALTH, p.getHealth());
        assertEquals(0, commands.performPrefixedCommand(op, "/visceral revive Fallen"));
        assertEquals(0, commands.performPrefixedCommand(p.createCommandSourceStack(), "/visceral revive Fallen"));
    }
}
