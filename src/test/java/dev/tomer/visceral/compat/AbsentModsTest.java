/*
 * With no other mod loaded, each integration check reports off. NaptimeCompat and LsoCompat report
 * not loaded, LsoCompat does not own the player's leg wounds, and BetterCombatAttacks has no
 * current attack for the player.
 */
package dev.tomer.visceral.compat;

import static dev.tomer.visceral.ServerTicks.player;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.tomer.visceral.Started;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class AbsentModsTest {
    @Test
    void withNoOtherModLoadedEachIntegrationStaysOff() {
        // Called only to have a running server; the level itself is not used.
        Started.level();
        ServerPlayer p = player(-2700, 0);
        assertFalse(NaptimeCompat.loaded());
        assertFalse(LsoCompat.loaded());
        assertFalse(LsoCompat.ownsLegWounds(p));
        assertNull(BetterCombatAttacks.current(p));
    }
}
