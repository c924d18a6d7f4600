/*
 * Sends a downed entity's id and its ticks to the client hook, which receives them on the main
 * thread.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/** A downed entity and its ticks, for the client. */
public record DownedPacket(int entityId, int ticks) {

    public static void encode(DownedPacket packet, FriendlyByteBuf buf) {
        buf.writeVarInt(packet.entityId);
        // Ticks are written as a varint, and decode reads the same two varints in order.
        buf.writeVarInt(packet.ticks);
    }

    public static DownedPacket decode(FriendlyByteBuf buf) {
        return new DownedPacket(buf.readVarInt(), buf.readVarInt());
    }

    public static void handle(DownedPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onDownedPacket(packet));
        ctx.get().setPacketHandled(true);
    }
}
