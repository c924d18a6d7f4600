/*
 * Checks that reanimation turns a player into a zombie exactly when Transformations.PLAYER_TICKS
 * run out, and that a cure given halfway stops it for a second infected player. The helper ticks
 * the whole server, so both players age together whichever one it is passed.
 */
package dev.tomer.visceral.chem;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class ZombieInfectionTest {
    private static void ticks(ServerPlayer p, int n) {
        for (int i = 0; i < n; i++) p.getServer().tickServer(() -> true);
    }

    @Test
    void anInfectedPlayerTurnsWhenTheInfectionRunsOutUnlessACureStopsIt() {
        ServerPlayer turned = Joined.player("bitten");
        ServerPlayer cured = Joined.player("saved");
        assertTrue(Chemistry.inject(turned, Liquid.REANIMATION, null));
        assertTrue(Chemistry.inject(cured, Liquid.REANIMATION, null));

        // For an even PLAYER_TICKS, the ticks run up to the first check total one less than it, so
        // the single tick after that check is the one that turns the player.
        ticks(turned, Transformations.PLAYER_TICKS / 2);
        assertTrue(Chemistry.inject(cured, Liquid.CURE, null));
        ticks(turned, Transformations.PLAYER_TICKS / 2 - 1);
        assertFalse(Transformations.isZombie(turned));
        ticks(turned, 1);
        assertTrue(Transformations.isZombie(turned));
        assertFalse(Transformations.isZombie(cured));
    }
}
