/*
 * Checks that another player's heavy kick knocks a player down while a light one leaves him
 * standing, and that the knockdown ends by itself as the server and the downed player tick. The
 * helper places the kicker 1.2 blocks behind the victim along z, and the kicker's pitch chooses
 * where the blow lands.
 */
package dev.tomer.visceral.hit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;
import dev.tomer.visceral.Started;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;

class KnockdownTest {
    /** A player kicked by another standing before him, the blow landing where the kicker looks. */
    private static ServerPlayer kicked(float amount, double x, float pitch) {
        // Folding x into the names gives each call its own pair of players, so the light and heavy
        // cases never share a body.
        ServerPlayer kicker = Joined.player("Kicker" + (int) x), kicked = Joined.player("Kicked" + (int) x);
        kicker.setPos(x, 0, 140);
        kicker.setXRot(pitch);
        kicked.setPos(x, 0, 141.2);
        kicked.hurt(kicked.damageSources().playerAttack(kicker), amount);
        return kicked;
    }

    @Test
    void aHeavyBlowKnocksAPlayerDownUntilHeGetsUp() {
        ServerLevel level = Started.level();
        ServerPlayer light = kicked(2, 0, 50), heavy = kicked(15, 10, 50);
        assertFalse(Knockdowns.isDowned(light));
        assertTrue(Knockdowns.isDowned(heavy));
        int ticks = 0;
        // The loop stops as soon as the player is up, so ticks counts how long the knockdown
        // lasted, capped at 1200.
        for (; ticks < 1200 && Knockdowns.isDowned(heavy); ticks++) {
            level.getServer().tickServer(() -> true);
            // The player tick is posted by hand after each server tick so that any per-player
            // handlers run for the downed player.
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, heavy));
        }
        // More than 20 ticks rules out a knockdown that ends at once, and fewer than 1200 shows it
        // ended before the loop's cap.
        assertTrue(ticks > 20 && ticks < 1200, "up after " + ticks);
    }
}
