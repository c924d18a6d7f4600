/*
 * Checks how the kept death screen is held back and then revealed, waiting on the wall clock with
 * Thread.sleep because the eyelid and fade timers run in seconds. The death screen opens through a
 * ScreenEvent.Opening, and its draw is canceled with the cover alpha at 0 while the lids close.
 * Once the hurry grace has passed, a space key press hurries them shut. After
 * EyeLids.HURRY_SECONDS the screen draws under a full black cover, which falls to 0 after
 * DeathEyes.FADE_IN_SECONDS.
 */
package dev.tomer.visceral.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.ClientStarted;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class DeathEyesOnClientTest {
    /** The kept death screen draws nothing while the eyelids close; hurried shut by a key, it shows under a black cover that fades off. */
    @Test
    void theKeptDeathScreenIsHeldBackThenShownUnderAFadingCover() throws InterruptedException {
        ClientStarted.joined();
        Minecraft mc = Minecraft.getInstance();
        mc.player.setHealth(0);
        // The opening goes through the bus first so a handler can swap the screen, and the screen
        // set next is whatever the event ended with.
        ScreenEvent.Opening opening = new ScreenEvent.Opening(mc.screen, new DeathScreen(null, false));
        MinecraftForge.EVENT_BUS.post(opening);
        mc.setScreen(opening.getNewScreen());
        GuiGraphics graphics = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
        mc.gui.render(graphics, DeltaTracker.ONE);
        assertTrue(renderCanceled(mc, graphics));
        assertEquals(0F, DeathEyes.coverAlpha());

        // The key is pressed only after the grace plus 50 ms of slack; a grace of 0.5 would give a
        // 550 ms sleep.
        Thread.sleep((long) (EyeLids.HURRY_GRACE * 1000) + 50);
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(mc.screen, GLFW.GLFW_KEY_SPACE, 0, 0));
        Thread.sleep((long) (EyeLids.HURRY_SECONDS * 1000) + 50);
        assertFalse(renderCanceled(mc, graphics));
        // An alpha of 1 is a fully black cover; the 0.1 tolerance allows for time already passed
        // since the lids shut.
        assertEquals(1F, DeathEyes.coverAlpha(), 0.1F);
        Thread.sleep((long) (DeathEyes.FADE_IN_SECONDS * 1000));
        assertEquals(0F, DeathEyes.coverAlpha());
    }

    /** A frame's draw of the open screen, as Forge posts it around the render: whether it was canceled. */
    private static boolean renderCanceled(Minecraft mc, GuiGraphics graphics) {
        ScreenEvent.Render.Pre pre = new ScreenEvent.Render.Pre(mc.screen, graphics, 0, 0, 1F);
        MinecraftForge.EVENT_BUS.post(pre);
        // Post is sent only when Pre was not canceled, matching a render that actually ran.
        if (!pre.isCanceled()) MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(mc.screen, graphics, 0, 0, 1F));
        return pre.isCanceled();
    }
}
