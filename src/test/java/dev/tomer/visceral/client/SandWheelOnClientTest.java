/*
 * Checks that the sand wheel screen closes itself on the tick after the power key is released.
 */
package dev.tomer.visceral.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.tomer.visceral.ClientStarted;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class SandWheelOnClientTest {
    @Test
    void theWheelStaysOpenWhileThePowerKeyIsHeldAndClosesOnItsRelease() {
        ClientStarted.printed();
        Minecraft mc = Minecraft.getInstance();
        // The key is held before the screen opens, so the first tick sees it down.
        BodyKeys.HERO_POWER.setDown(true);
        mc.setScreen(new SandWheelScreen());
        mc.screen.tick();
        assertInstanceOf(SandWheelScreen.class, mc.screen);

        BodyKeys.HERO_POWER.setDown(false);
        // With the key up, this tick clears the client's screen.
        mc.screen.tick();
        assertNull(mc.screen);
    }
}
