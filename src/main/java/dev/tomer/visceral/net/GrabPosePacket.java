/*
 * Sends a grab pose to the client: an entity id, two float vectors and an amount. handle passes it
 * to the client hook on the main thread.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record GrabPosePacket(int entityId, float gx, float gy, float gz,
                             float px, float py, float pz, float amount) {

    /**
     * The order is varint id, then gx to gz, px to pz, then amount, and decode reads the same
     * order.
     */
    public static void encode(GrabPosePacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.entityId);
        buf.writeFloat(p.gx);
        buf.writeFloat(p.gy);
        buf.writeFloat(p.gz);
        buf.writeFloat(p.px);
        buf.writeFloat(p.py);
        buf.writeFloat(p.pz);
        buf.writeFloat(p.amount);
    }

    public static GrabPosePacket decode(FriendlyByteBuf buf) {
        return new GrabPosePacket(buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    public static void handle(GrabPosePacket packet, Supplier<NetworkEvent.Context> ctx) {
        // Every received packet is handed to the client hook, with no check on its values.
        ctx.get().enqueueWork(() -> VisceralHooks.client().onGrabPose(packet));
        ctx.get().setPacketHandled(true);
    }
}
