/*
 * Sends an entity id and a stance value from server to clients as two VARINTs, written and read in
 * the same order. handle passes the record to the client hooks through enqueueWork. A negative
 * stance still round-trips but takes five bytes.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A wounded entity's {@code stance} — server to clients.
 */
public record WoundedPacket(int entityId, int stance) {

    public static void encode(WoundedPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.entityId);
        buf.writeVarInt(p.stance);
    }

    public static WoundedPacket decode(FriendlyByteBuf buf) {
        return new WoundedPacket(buf.readVarInt(), buf.readVarInt());
    }

    public static void handle(WoundedPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onWounded(packet));
        ctx.get().setPacketHandled(true);
    }
}
