/*
 * Sends the entity id as a VarInt and the mask as one byte. The client passes the whole packet to
 * onBandagePacket in queued work.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Which parts of an entity are bandaged, as a six-bit mask.
 */
public record BandagePacket(int entityId, int mask) {

    public static void encode(BandagePacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.entityId);
        // writeByte keeps only the low eight bits of the mask.
        buf.writeByte(p.mask);
    }

    public static BandagePacket decode(FriendlyByteBuf buf) {
        // readByte is signed, and the AND keeps only bits 0 to 5. For example, a byte of 0xFF
        // reads as -1 and becomes 63.
        return new BandagePacket(buf.readVarInt(), buf.readByte() & 0b111111);
    }

    public static void handle(BandagePacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onBandagePacket(packet));
        ctx.get().setPacketHandled(true);
    }
}
