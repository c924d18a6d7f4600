/*
 * Stand-in for the host's net.minecraft.network.Connection: one player's link. It runs over a
 * netty EmbeddedChannel (in memory, no socket), so each packet sent waits in the channel's
 * outbound queue.
 */
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;

import net.minecraft.network.protocol.Packet;

public class Connection {
    private final EmbeddedChannel channel = new EmbeddedChannel();
    private PacketListener packetListener;

    public Channel channel() { return channel; }
    public PacketListener getPacketListener() { return packetListener; }
    public void setListener(PacketListener listener) { this.packetListener = listener; }
    public void send(Packet<?> packet) { channel.writeOutbound(packet); }
}
