/*
 * Carries a client's pull of the arrow it gripped: the arrow's entity id, its host's entity id
 * (negative for none), the point held and the wound it sits in. handle drops the request when
 * there is no sending player or when the ARROW_PULL rate limit refuses it, and otherwise hands it
 * to ArrowPulls.pull, which checks reach and the grip and gives back what the arrow gives.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.hit.ArrowPulls;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Client → server: pull out the gripped arrow {@code projectileId}, from {@code hostId} or, when
 * that is negative, from the world.
 */
public record ArrowPullPacket(int projectileId, int hostId, Vec3 at, Vec3 wound) {

    public static void encode(ArrowPullPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.projectileId);
        buf.writeVarInt(p.hostId);
        buf.writeDouble(p.at.x);
        buf.writeDouble(p.at.y);
        buf.writeDouble(p.at.z);
        buf.writeDouble(p.wound.x);
        buf.writeDouble(p.wound.y);
        buf.writeDouble(p.wound.z);
    }

    public static ArrowPullPacket decode(FriendlyByteBuf buf) {
        return new ArrowPullPacket(buf.readVarInt(), buf.readVarInt(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
    }

    public static void handle(ArrowPullPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (sender == null || !NetGuard.allow(sender, NetGuard.Kind.ARROW_PULL)) return;
            ArrowPulls.pull(sender, packet.projectileId, packet.hostId, packet.at, packet.wound);
        });
        ctx.get().setPacketHandled(true);
    }
}
