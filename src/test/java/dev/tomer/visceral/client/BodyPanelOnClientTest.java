package dev.tomer.visceral.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.ClientStarted;
import dev.tomer.visceral.config.VisceralConfig;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

import org.junit.jupiter.api.Test;

class BodyPanelOnClientTest {
    /** A frame's GUI, as the game draws it, fills the body panel's figure for a wounded player, and nothing once the panel is switched off. */
    @Test
    void aFramesGuiDrawsTheBodyPanelWhileThePlayerIsWoundedAndNotWhenItIsSwitchedOff() {
        ClientStarted.joined();
        Minecraft mc = Minecraft.getInstance();
        mc.player.setHealth(10);

        assertTrue(fills(mc) > 0);
        VisceralConfig.CLIENT.bodyPanel.set(false);
        try {
            assertEquals(0, fills(mc));
        } finally {
            VisceralConfig.CLIENT.bodyPanel.set(true);
        }
    }

    /** How many fills one frame's GUI draws. */
    private static int fills(Minecraft mc) {
        int[] fills = {0};
        mc.gui.render(new GuiGraphics(mc, new MultiBufferSource.BufferSource()) {
            @Override
            public void fill(int x0, int y0, int x1, int y1, int color) { fills[0]++; }
        }, DeltaTracker.ONE);
        return fills[0];
    }
}
