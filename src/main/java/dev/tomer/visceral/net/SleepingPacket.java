/*
 * Tells a client whether an entity is asleep; handle queues Drowsy.setClientSleeping with the id
 * and the flag.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.platform.net.NetworkEvent;
import dev.tomer.visceral.sleep.Drowsy;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record SleepingPacket(int entityId, boolean asleep) {

    public static void encode(SleepingPacket packet, FriendlyByteBuf buf) {
        buf.writeVarInt(packet.entityId);
        buf.writeBoolean(packet.asleep);
    }

    public static SleepingPacket decode(FriendlyByteBuf buf) {
        return new SleepingPacket(buf.readVarInt(), buf.readBoolean());
    }

    /**
     * No side check is made, so whichever side receives the packet calls the client-side setter.
     */
    public static void handle(SleepingPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                Drowsy.setClientSleeping(packet.entityId, packet.asleep));
        ctx.get().setPacketHandled(true);
    }
}
