/*
 * Sends an entity id and a flinch tick count to the client hook, which receives them on the main
 * thread.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record FlinchPacket(int entityId, int ticks) {

    public static void encode(FlinchPacket packet, FriendlyByteBuf buf) {
        buf.writeVarInt(packet.entityId);
        // Ticks are a varint here, unlike CripplePacket, which writes its ticks as a fixed int.
        buf.writeVarInt(packet.ticks);
    }

    public static FlinchPacket decode(FriendlyByteBuf buf) {
        return new FlinchPacket(buf.readVarInt(), buf.readVarInt());
    }

    public static void handle(FlinchPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onFlinchPacket(packet));
        ctx.get().setPacketHandled(true);
    }
}
