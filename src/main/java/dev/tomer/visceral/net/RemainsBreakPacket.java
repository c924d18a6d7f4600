/*
 * Tells clients that a remains entity broke and in which direction. The id is written as a varint
 * and the direction as three floats, in a fixed order that decode mirrors, and handle passes the
 * packet to the client hook's onRemainsBreak through the queued work.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server → clients: remains {@code remainsId} broke, with direction {@code dx/dy/dz}.
 */
public record RemainsBreakPacket(int remainsId, float dx, float dy, float dz) {

    public static void encode(RemainsBreakPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.remainsId);
        buf.writeFloat(p.dx);
        buf.writeFloat(p.dy);
        buf.writeFloat(p.dz);
    }

    public static RemainsBreakPacket decode(FriendlyByteBuf buf) {
        return new RemainsBreakPacket(buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    public static void handle(RemainsBreakPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onRemainsBreak(packet));
        ctx.get().setPacketHandled(true);
    }
}
