/*
 * Stand-in for the host's net.minecraft.server.network.ServerCommonPacketListenerImpl: the
 * server's end of a player's connection.
 */
package net.minecraft.server.network;

import dev.tomer.visceral.mixin.KeepAliveAccessor;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;

public abstract class ServerCommonPacketListenerImpl implements KeepAliveAccessor {
    protected final MinecraftServer server;
    protected final Connection connection;
    /**
     * Stays false here, while the host sets it when it sends a keep-alive and clears it on the
     * reply.
     */
    private boolean keepAlivePending;
    private long keepAliveChallenge;

    protected ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    public Connection getConnection() { return connection; }
    public void send(Packet<?> packet) { connection.send(packet); }
    @Override public boolean visceral$keepAlivePending() { return keepAlivePending; }
    @Override public long visceral$keepAliveChallenge() { return keepAliveChallenge; }
}
