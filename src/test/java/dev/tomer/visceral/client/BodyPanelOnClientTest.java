package dev.tomer.visceral.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.tomer.visceral.ClientStarted;
import dev.tomer.visceral.config.VisceralConfig;

import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class BodyPanelOnClientTest {
    /** A frame's GUI, as the game draws it, fills the body panel's figure for a wounded player, and nothing once the panel is switched off. */
    @Test
    void aFramesGuiDrawsTheBodyPanelWhileThePlayerIsWoundedAndNotWhenItIsSwitchedOff() {
        ClientStarted.printed();
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Dev"), new ClientPacketListener(new Connection()));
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
