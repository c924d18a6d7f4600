/*
 * Connection checks shared by the client code. send quietly drops packets when the server lacks
 * the mod, so callers may send without checking first.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.net.VisceralNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

/// Shared network checks for the client features.
final class ClientNet {
    private ClientNet() {
    }

    /// Whether the connected server runs Visceral.
    static boolean serverHasMod() {
        ClientPacketListener c = Minecraft.getInstance().getConnection();
        // No connection, for example before joining a world, gives false.
        return c != null && VisceralNetwork.isPresent(c.getConnection());
    }

    /// Connected to a server other than the integrated one.
    static boolean remote() {
        Minecraft mc = Minecraft.getInstance();
        // False while this client hosts the integrated server, including when it is opened to LAN.
        return mc.getConnection() != null && !mc.hasSingleplayerServer();
    }

    /// Sends the packet only when the server runs Visceral.
    static void send(Object packet) {
        if (serverHasMod()) VisceralNetwork.CHANNEL.sendToServer(packet);
    }
}
