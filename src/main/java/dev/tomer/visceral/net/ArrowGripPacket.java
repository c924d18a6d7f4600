/*
 * Carries a client's grip on an arrow, the first of the two steps that pull it out: the arrow's
 * entity id, its host's entity id (negative for none), the point held and the wound it sits in.
 * handle drops the request when there is no sending player or when the ARROW_PULL rate limit
 * refuses it, and otherwise hands it to ArrowPulls.grip, which checks aim, reach and where the
 * arrow is.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.hit.ArrowPulls;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Client → server: take hold of the arrow {@code projectileId}, stuck in {@code hostId} or, when
 * that is negative, lying in the world.
 */
public record ArrowGripPacket(int projectileId, int hostId, Vec3 at, Vec3 wound) {

    public static void encode(ArrowGripPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.projectileId);
        buf.writeVarInt(p.hostId);
        buf.writeDouble(p.at.x);
        buf.writeDouble(p.at.y);
        buf.writeDouble(p.at.z);
        buf.writeDouble(p.wound.x);
        buf.writeDouble(p.wound.y);
        buf.writeDouble(p.wound.z);
    }

    public static ArrowGripPacket decode(FriendlyByteBuf buf) {
        return new ArrowGripPacket(buf.readVarInt(), buf.readVarInt(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
    }

    public static void handle(ArrowGripPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (sender == null || !NetGuard.allow(sender, NetGuard.Kind.ARROW_PULL)) return;
            ArrowPulls.grip(sender, packet.projectileId, packet.hostId, packet.at, packet.wound);
        });
        ctx.get().setPacketHandled(true);
    }
}
