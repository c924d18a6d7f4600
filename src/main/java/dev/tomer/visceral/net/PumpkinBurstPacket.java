/*
 * Tells clients that a worn pumpkin fell to pieces: the wearer's entity id, the pumpkin's centre,
 * the head's yaw in degrees, whether it was lit, and the blow's direction. On receipt the client
 * hook's onPumpkinBurst gets the whole packet in queued work.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/** Server → clients: the pumpkin worn by {@code entityId} burst off its head. */
public record PumpkinBurstPacket(int entityId, double x, double y, double z, float yaw, boolean lit,
                                 float dx, float dy, float dz) {

    public static void encode(PumpkinBurstPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.entityId);
        buf.writeDouble(p.x);
        buf.writeDouble(p.y);
        buf.writeDouble(p.z);
        buf.writeFloat(p.yaw);
        buf.writeBoolean(p.lit);
        buf.writeFloat(p.dx);
        buf.writeFloat(p.dy);
        buf.writeFloat(p.dz);
    }

    public static PumpkinBurstPacket decode(FriendlyByteBuf buf) {
        return new PumpkinBurstPacket(buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readBoolean(), buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    public static void handle(PumpkinBurstPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onPumpkinBurst(packet));
        ctx.get().setPacketHandled(true);
    }
}
