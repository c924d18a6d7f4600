/*
 * Runs the cripple and heal_legs commands as an operator against a joined player. An unknown side
 * fails with 0, while "right" succeeds with 1 and leaves the player down with leg shares of 0 and
 * 1.2. heal_legs succeeds, messages the player and stands him up, after which "off" returns 0.
 * With leg crawling off in the common config, cripple fails and tells the player so.
 */
package dev.tomer.visceral.hit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;
import dev.tomer.visceral.config.VisceralConfig;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class CrippleCommandTest {
    @Test
    void anOperatorPutsAPlayerDownOnOneLegAndHealsHim() {
        ServerPlayer p = Joined.player("Limper");
        Commands commands = p.getServer().getCommands();
        // The player's own command source, raised to permission level 2.
        CommandSourceStack op = p.createCommandSourceStack().withPermission(2);

        assertEquals(0, commands.performPrefixedCommand(op, "/visceral cripple Limper sideways"));
        assertEquals(1, commands.performPrefixedCommand(op, "/visceral cripple Limper right"));
        assertTrue(LegCrawl.down(p));
        assertArrayEquals(new float[] {0f, 1.2f}, LegCrawl.shares(p));
        // Anything sent earlier is read and dropped, so the next read holds only the heal message.
        Joined.lines(p);
        assertEquals(1, commands.performPrefixedCommand(op, "/visceral heal_legs Limper"));
        // The line is the translation key itself, not translated text.
        assertTrue(Joined.lines(p).contains("visceral.command.heal_legs.done"));
        assertFalse(LegCrawl.down(p));
        // Once the legs are healed, off returns 0.
        assertEquals(0, commands.performPrefixedCommand(op, "/visceral cripple Limper off"));

        // This is shared config, so the finally block turns it back on even if an assert fails.
        VisceralConfig.COMMON.playerLegCrawl.set(false);
        try {
            assertEquals(0, commands.performPrefixedCommand(op, "/visceral cripple Limper"));
            assertTrue(Joined.lines(p).contains("visceral.command.cripple.off"));
            assertFalse(LegCrawl.down(p));
        } finally {
            VisceralConfig.COMMON.playerLegCrawl.set(true);
        }
    }
}
