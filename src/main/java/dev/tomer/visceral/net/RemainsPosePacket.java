/*
 * Carries a client-reported corpse pose to the server. Encode and decode agree on a var-int id,
 * three doubles and a byte array capped at 481 bytes, and handle hands the decoded values to the
 * matching Remains entity on the server thread.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.platform.net.NetworkEvent;
import dev.tomer.visceral.remains.Remains;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Client → server: the pose a corpse settled into, at the packet's
 * position. The receiving remains entity decides whether to accept it.
 */
public record RemainsPosePacket(int remainsId, double x, double y, double z, byte[] pose) {
    public static void encode(RemainsPosePacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.remainsId);
        buf.writeDouble(p.x);
        buf.writeDouble(p.y);
        buf.writeDouble(p.z);
        // Cap what we send: an over-cap pose goes out empty
        buf.writeByteArray(p.pose.length <= 481 ? p.pose : new byte[0]);
    }

    public static RemainsPosePacket decode(FriendlyByteBuf buf) {
        // readByteArray(481) rejects any longer array, which matches the sender's cap; a 500-byte
        // pose is therefore sent as an empty array instead of failing to decode.
        return new RemainsPosePacket(buf.readVarInt(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(),
                buf.readByteArray(481));
    }

    public static void handle(RemainsPosePacket packet, Supplier<NetworkEvent.Context> ctx) {
        // Capture the sender before enqueueing the work
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            // Ids that are missing or don't belong to a Remains are dropped silently, and the
            // position is not checked here but left for acceptPose to judge.
            if (sender == null || !(sender.level().getEntity(packet.remainsId) instanceof Remains r)) return;
            r.acceptPose(sender, new Vec3(packet.x, packet.y, packet.z), packet.pose);
        });
        ctx.get().setPacketHandled(true);
    }
}
