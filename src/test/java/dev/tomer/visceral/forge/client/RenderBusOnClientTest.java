package dev.tomer.visceral.forge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.tomer.visceral.ClientStarted;
import dev.tomer.visceral.client.RenderState;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

class RenderBusOnClientTest {
    /** What Forge posts while a corpse is drawn goes to a bus no listener is on; in a normal render it reaches the game's listeners. */
    @Test
    void aPrivateRendersPostsReachNoListener() {
        ClientStarted.printed();
        List<String> seen = new ArrayList<>();
        MinecraftForge.EVENT_BUS.addListener((InputEvent.MouseButton.Pre e) -> seen.add(RenderState.mode.name()));
        RenderState.mode = RenderState.Mode.CORPSE;
        try {
            ForgeRenderBus.renderEventBus(MinecraftForge.EVENT_BUS).post(new InputEvent.MouseButton.Pre(0, 0, 0));
        } finally {
            RenderState.mode = RenderState.Mode.NORMAL;
        }
        ForgeRenderBus.renderEventBus(MinecraftForge.EVENT_BUS).post(new InputEvent.MouseButton.Pre(0, 0, 0));
        assertEquals(List.of("NORMAL"), seen);
    }
}
