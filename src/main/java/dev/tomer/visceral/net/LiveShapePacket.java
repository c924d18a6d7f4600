/*
 * Carries a client's current hit boxes for one live entity to the server, optionally with a thrown
 * body's position or marked as a posed shape. encode writes the id, up to 64 boxes and a flags
 * byte, plus the body fields only when HAS_BODY is set; decode reads the same layout. On the
 * server, handle applies the LIVE_SHAPE rate limit and serve decides whether this sender may
 * report this entity. serve then stores the boxes as posed or live and, for a mob with a body,
 * updates its flight and knockdown. nearestModded supplies MobGrabs.reportsFor with a lazy check
 * of whether the sender is the closest player with the mod's channel.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.platform.net.NetworkEvent;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Client to server report of one live entity's current hit boxes. Mirrors {@link HitShapePacket} with an
 * entity id in place of an entity type.
 *
 * <p>{@code hasBody} adds a thrown body's position and settled flag to the same packet; without it only
 * the boxes and a flags byte are sent.
 */
public record LiveShapePacket(int entityId, List<HitShapes.Box> boxes, boolean hasBody, double x, double y,
                               double z, boolean settled, boolean posed) {

    public static final double REPORT_RANGE = 96.0;
    /** Reports for entities at or beyond this distance from the sender are dropped. */
    private static final double TAKEN_RANGE = 128.0;

    /** Flag: a thrown body's position follows. */
    private static final int HAS_BODY = 1;
    /** Flag: the boxes are a posed shape. */
    private static final int POSED = 2;

    /** A plain report: boxes only. */
    public LiveShapePacket(int entityId, List<HitShapes.Box> boxes) {
        // The body fields are zero here, and encode does not write them because hasBody is false.
        this(entityId, boxes, false, 0, 0, 0, false, false);
    }

    /** A report that may carry a thrown body. */
    public LiveShapePacket(int entityId, List<HitShapes.Box> boxes, boolean hasBody,
                           double x, double y, double z, boolean settled) {
        this(entityId, boxes, hasBody, x, y, z, settled, false);
    }

    /** A posed report. */
    public static LiveShapePacket posed(int entityId, List<HitShapes.Box> boxes) {
        // This factory never adds a body to a posed report.
        return new LiveShapePacket(entityId, boxes, false, 0, 0, 0, false, true);
    }

    /** Entity id, box count (at most 64), the boxes, one flags byte, and body data when flagged. */
    public static void encode(LiveShapePacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.entityId);
        // Same 64-box cap as HitShapePacket; the written count always matches the boxes that
        // follow.
        int n = Math.min(p.boxes.size(), 64);
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) p.boxes.get(i).write(buf);
        // Both flags can be set: a posed report with a body writes 1 | 2 = 3.
        buf.writeByte((p.hasBody ? HAS_BODY : 0) | (p.posed ? POSED : 0));
        if (p.hasBody) {
            buf.writeDouble(p.x);
            buf.writeDouble(p.y);
            buf.writeDouble(p.z);
            buf.writeBoolean(p.settled);
        }
    }

    public static LiveShapePacket decode(FriendlyByteBuf buf) {
        int id = buf.readVarInt();
        // The count is clamped before it sizes the list, so a client cannot force a large
        // allocation.
        int n = Math.max(0, Math.min(buf.readVarInt(), 64));
        List<HitShapes.Box> boxes = new ArrayList<>(n);
        for (int i = 0; i < n; i++) boxes.add(HitShapes.Box.read(buf));
        // readByte is signed, but only bits 1 and 2 are tested, so the sign does not matter.
        int flags = buf.readByte();
        // Body fields are read only when flagged, mirroring encode. The POSED bit is read in both
        // branches.
        if ((flags & HAS_BODY) != 0) {
            return new LiveShapePacket(id, boxes, true, buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readBoolean(), (flags & POSED) != 0);
        }
        return new LiveShapePacket(id, boxes, false, 0, 0, 0, false, (flags & POSED) != 0);
    }

    /**
     * True when no other player with the mod's network channel stands closer to {@code e} than
     * {@code sender}; false outside a server level.
     */
    public static boolean nearestModded(Player sender, Entity e) {
        // A sender outside a server level gets false, so a reportsFor check that asks for
        // nearestModded fails.
        if (!(sender.level() instanceof ServerLevel level)) return false;
        // Only squared distances are compared, which keeps the same ordering without square roots.
        double mine = e.distanceToSqr(sender);
        for (ServerPlayer p : level.players()) {
            if (p == sender) continue;
            // Only players strictly closer count, so a tie leaves the sender as nearest. Closer
            // players with no connection, or without the mod's channel, are also ignored.
            if (e.distanceToSqr(p) < mine && p.connection != null
                    && VisceralNetwork.isPresent(VisceralNetwork.connectionOf(p))) {
                return false;
            }
        }
        return true;
    }

    public static void handle(LiveShapePacket packet, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            // The rate limit is applied here in handle, so callers of serve directly do not pass
            // through it.
            if (sender == null || !NetGuard.allow(sender, NetGuard.Kind.LIVE_SHAPE)) return;
            serve(sender, packet);
        });
        ctx.get().setPacketHandled(true);
    }

    /** Apply one report from {@code sender}; true when it was applied. */
    public static boolean serve(ServerPlayer sender, LiveShapePacket packet) {
        // Only the sender's own level is searched for the id.
        Entity e = sender.level().getEntity(packet.entityId);
        boolean player = e instanceof Player;
        // A report for a player must pass movesOwnOrHeld; a report for a non-player must pass
        // MobGrabs.reportsFor. Both must be within TAKEN_RANGE of the sender.
        if (!(e instanceof LivingEntity)
                || (player && !SharedBodies.movesOwnOrHeld(sender, e))
                || e.distanceToSqr(sender) >= LiveShapePacket.TAKEN_RANGE * LiveShapePacket.TAKEN_RANGE
                || (!player && !MobGrabs.reportsFor(sender, e,
                        () -> LiveShapePacket.nearestModded(sender, e)))) {
            return false;
        }
        // A posed report returns before setLive, so it never replaces live boxes and its body data
        // is not used.
        if (packet.posed) {
            // Posed reports apply to non-players only.
            if (!player)
                HitShapes.setPosed((LivingEntity) e, packet.boxes);
            // Returns false for a player, since nothing was stored for it.
            return !player;
        }
        // Live boxes are stored for any player or non-player that passed the checks above.
        HitShapes.setLive(e, packet.boxes);
        // A thrown body sent with the report: store its flight and move any hold with it.
        if (packet.hasBody && e instanceof Mob mob) {
            // Only a Mob gets flight and knockdown updates; any other living entity with body data
            // just has its boxes set.
            HitShapes.setFlight(mob, new Vec3(
                    packet.x, packet.y, packet.z), packet.settled);
            // Knockdowns receives the same position and settled flag, after the flight has been
            // set.
            Knockdowns.followBody(mob, new Vec3(
                    packet.x, packet.y, packet.z), packet.settled);
        }
        return true;
    }
}
