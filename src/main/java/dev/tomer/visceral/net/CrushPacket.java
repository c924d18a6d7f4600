/*
 * Carries an entity id, a squeeze amount and a tier byte to the client hook, which receives them
 * on the main thread.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record CrushPacket(int id, float squeeze, byte tier) {

    public static void encode(CrushPacket p, FriendlyByteBuf buf) {
        // The order varint, float, byte is the wire format that decode reads back.
        buf.writeVarInt(p.id); buf.writeFloat(p.squeeze); buf.writeByte(p.tier);
    }

    public static CrushPacket decode(FriendlyByteBuf buf) {
        return new CrushPacket(buf.readVarInt(), buf.readFloat(), buf.readByte());
    }

    public static void handle(CrushPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onCrush(packet));
        ctx.get().setPacketHandled(true);
    }
}
