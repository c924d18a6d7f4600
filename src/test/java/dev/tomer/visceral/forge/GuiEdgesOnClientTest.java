package dev.tomer.visceral.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.tomer.visceral.ClientStarted;
import dev.tomer.visceral.platform.client.event.RenderGuiEvent;
import dev.tomer.visceral.platform.event.VisceralEvents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;

import org.junit.jupiter.api.Test;

class GuiEdgesOnClientTest {
    /** The overlay layers are handed to every listener of the mod's, yet the whole GUI's pre and post events reach it once a frame. */
    @Test
    void theGuiPreAndPostEventsComeOnceAFrame() {
        ClientStarted.printed();
        ForgeLayeredDraw root = ForgeLayeredDraw.root();
        ForgePlatform.modBus().post(new AddGuiOverlayLayersEvent(root));
        List<String> seen = new ArrayList<>();
        VisceralEvents.addListener(RenderGuiEvent.Pre.class, e -> seen.add("pre"));
        VisceralEvents.addListener(RenderGuiEvent.Post.class, e -> seen.add("post"));
        Minecraft mc = Minecraft.getInstance();
        root.render(new GuiGraphics(mc, mc.renderBuffers().bufferSource()), DeltaTracker.ONE);
        assertEquals(List.of("pre", "post"), seen);
    }
}
