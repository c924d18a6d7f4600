/*
 * Carries a client's request to revive a dead body: the body's entity id, where its main body lies,
 * whether a splash potion asks for it and whether the potion is held in the off hand. handle drops
 * the request when there is no sending player, and otherwise hands it to Revival.request in queued
 * work, which checks everything else.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.hit.Revival;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

/** Client → server: revive the body {@code deadId} with a potion in hand or a splash near it. */
public record RevivePacket(int deadId, double x, double y, double z, boolean splash, boolean offHand) {

    public static void encode(RevivePacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.deadId);
        buf.writeDouble(p.x);
        buf.writeDouble(p.y);
        buf.writeDouble(p.z);
        buf.writeBoolean(p.splash);
        buf.writeBoolean(p.offHand);
    }

    public static RevivePacket decode(FriendlyByteBuf buf) {
        return new RevivePacket(buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(RevivePacket packet, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (sender == null) return;
            Revival.request(sender, packet.deadId, new Vec3(packet.x, packet.y, packet.z), packet.splash,
                    packet.offHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        });
        ctx.get().setPacketHandled(true);
    }
}
