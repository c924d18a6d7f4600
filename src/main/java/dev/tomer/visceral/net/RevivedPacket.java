/*
 * Announces a revival to clients as two var-ints, the dead id first and then the new id; decode
 * must read them in that same order, and handle passes the record to the client hook on the main
 * thread.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server → clients: a downed player was revived. Carries both the old
 * and the new entity id.
 */
public record RevivedPacket(int deadId, int newId) {
    public static void encode(RevivedPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.deadId);
        buf.writeVarInt(p.newId);
    }

    public static RevivedPacket decode(FriendlyByteBuf buf) {
        return new RevivedPacket(buf.readVarInt(), buf.readVarInt());
    }

    public static void handle(RevivedPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onRevived(packet));
        ctx.get().setPacketHandled(true);
    }
}
