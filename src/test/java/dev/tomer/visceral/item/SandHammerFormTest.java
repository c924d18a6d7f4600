/*
 * Checks that after a sand injection, choosing kit option 0 forms a sand hammer in the main hand
 * only once server ticks have passed, and choosing it again removes the hammer on the next tick.
 */
package dev.tomer.visceral.item;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;
import dev.tomer.visceral.chem.Chemistry;
import dev.tomer.visceral.chem.Liquid;
import dev.tomer.visceral.chem.SandKit;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class SandHammerFormTest {
    private static void ticks(ServerPlayer p, int n) {
        for (int i = 0; i < n; i++) p.getServer().tickServer(() -> true);
    }

    @Test
    void aSandBodyFormsAHammerInHandAfterItsWaitAndAskingAgainDissolvesIt() {
        ServerPlayer player = Joined.player("smith");
        player.moveTo(1800, 0, 0);
        assertTrue(Chemistry.inject(player, Liquid.SAND, player));

        assertTrue(SandKit.choose(player, (byte) 0));
        // The hammer isn't there at once; it appears within 30 server ticks.
        assertFalse(player.getMainHandItem().getItem() instanceof SandHammerItem);
        ticks(player, 30);
        assertTrue(player.getMainHandItem().getItem() instanceof SandHammerItem);

        // Making the same choice while the hammer is held undoes it one tick later.
        assertTrue(SandKit.choose(player, (byte) 0));
        ticks(player, 1);
        assertFalse(player.getMainHandItem().getItem() instanceof SandHammerItem);
    }
}
