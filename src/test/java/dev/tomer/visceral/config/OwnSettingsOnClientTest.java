/*
 * Checks on a started client that a look forced by the server lasts only for the session. The
 * eye-lid option starts true, a settings packet sent to the joined player turns it false, and
 * posting the logout event brings true back. The value ends as it began, so later tests see it
 * unchanged.
 */
package dev.tomer.visceral.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.ClientStarted;
import dev.tomer.visceral.Joined;
import dev.tomer.visceral.net.SettingsPacket;
import dev.tomer.visceral.net.VisceralNetwork;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

class OwnSettingsOnClientTest {
    /** A server that forces its client look puts it in place at join; at logout the player's own look comes back. */
    @Test
    void loggingOutBringsBackThePlayersOwnClientSettings() {
        ClientStarted.joined();
        Minecraft mc = Minecraft.getInstance();
        assertTrue(VisceralConfig.CLIENT.eyeLids.get());
        VisceralNetwork.CHANNEL.sendTo(Joined.player("Dev"), new SettingsPacket(Map.of("clientLook.eyeLids", false)));
        assertFalse(VisceralConfig.CLIENT.eyeLids.get(), "the server's forced look");
        // Only the local player is filled in on this event; the other two arguments are null.
        // Nothing else is called, so the restore has to come from handling this event alone.
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(null, mc.player, null));
        assertTrue(VisceralConfig.CLIENT.eyeLids.get(), "the player's own look again");
    }
}
