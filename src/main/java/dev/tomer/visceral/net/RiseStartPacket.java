/*
 * Reports a mob's rise from client to server as a var-int entity id and a float yaw.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * Client → server: a mob started rising, with the given yaw. Re-validated
 * server-side — finite yaw, distance to the sender, and the MobGrabs
 * report gate — before Knockdowns is told.
 */
public record RiseStartPacket(int entityId, float yaw) {
    public static void encode(RiseStartPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.entityId);
        buf.writeFloat(p.yaw);
    }

    public static RiseStartPacket decode(FriendlyByteBuf buf) {
        return new RiseStartPacket(buf.readVarInt(), buf.readFloat());
    }

    public static void handle(RiseStartPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // Capture the sender before enqueueing the work
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            // A NaN or infinite yaw is rejected before any entity lookup is made.
            if (sender == null || !Float.isFinite(packet.yaw)) return;
            Entity e = sender.level().getEntity(packet.entityId);
            // The entity must be a Mob. The distance test runs first, so the MobGrabs check is
            // skipped for mobs 64 or more blocks away (squared distance 4096 or more). The
            // nearest-modded lookup is passed as a supplier, which leaves it to reportsFor whether
            // it is computed at all.
            if (!(e instanceof Mob mob)) return;
            // Only within 64 blocks, and only if this sender reports for the mob
            if (e.distanceToSqr(sender) < 64 * 64
                    && MobGrabs.reportsFor(sender, e, () -> LiveShapePacket.nearestModded(sender, e)))
                Knockdowns.onRiseStarted(mob, packet.yaw);
        });
        ctx.get().setPacketHandled(true);
    }
}
