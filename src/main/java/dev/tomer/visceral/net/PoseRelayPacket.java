/*
 * Relays a body's pose frame from the server to clients, with its epoch, settled flag, time and
 * position, for the client hook's onPoseRelay.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * server → clients: "{@code bodyId} is doing this now". {@code rx/ry/rz} is the body's position
 * alongside its {@code pose}.
 */
public record PoseRelayPacket(int bodyId, int epoch, boolean settled, int timeMs,
                              double rx, double ry, double rz, byte[] pose) {

    public static void encode(PoseRelayPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.bodyId);
        buf.writeVarInt(p.epoch);
        buf.writeBoolean(p.settled);
        buf.writeInt(p.timeMs);
        buf.writeDouble(p.rx);
        buf.writeDouble(p.ry);
        buf.writeDouble(p.rz);
        // Oversized poses are sent empty rather than failing the decoder's limit.
        buf.writeByteArray(p.pose.length <= 481 ? p.pose : new byte[0]);
    }

    public static PoseRelayPacket decode(FriendlyByteBuf buf) {
        // The 481-byte limit must match the cap in encode, because a longer array would make
        // readByteArray throw.
        return new PoseRelayPacket(buf.readVarInt(), buf.readVarInt(), buf.readBoolean(),
            buf.readInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
            buf.readByteArray(481));
    }

    public static void handle(PoseRelayPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // The arrival time, in seconds, is taken when the packet is handled and before the work is
        // queued, so time spent waiting in the work queue does not shift it.
        double arrival = System.nanoTime() * 1e-9;
        ctx.get().enqueueWork(() -> VisceralHooks.client().onPoseRelay(packet, arrival));
        ctx.get().setPacketHandled(true);
    }
}
