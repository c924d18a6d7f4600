/*
 * Sends an entity id and a tick count to the client, where handle queues the client hook onto the
 * main thread.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record CripplePacket(int entityId, int ticks) {

    public static void encode(CripplePacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.entityId);
        // The tick count is written as a fixed four-byte int rather than a varint, and decode
        // matches this with readInt.
        buf.writeInt(p.ticks);
    }

    public static CripplePacket decode(FriendlyByteBuf buf) {
        return new CripplePacket(buf.readVarInt(), buf.readInt());
    }

    public static void handle(CripplePacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onCripplePacket(packet));
        ctx.get().setPacketHandled(true);
    }
}
