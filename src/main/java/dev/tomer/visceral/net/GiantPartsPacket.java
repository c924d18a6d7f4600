/*
 * Shares dead giants between players. A client reports a giant's hit boxes and position with DEAD,
 * or getting on and off a giant with RIDE and OFF. The server checks NetGuard for the sender,
 * passes DEAD to GiantStand.report, and runs rides through GiantStand.ride before relaying them
 * under the sender's own id to the other players tracking the sender. Clients pass received rides
 * and dismounts to GiantStand.remoteRides.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.platform.net.NetworkEvent;
import dev.tomer.visceral.size.GiantStand;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * The giant's id is stored in deadId for every kind, and rider is 0 for DEAD.
 */
public record GiantPartsPacket(int kind, int deadId, int rider,
                               List<HitShapes.Box> boxes, double x, double y, double z,
                               float yaw, float body) {

    /** A dead giant's parts: the boxes and its position. */
    public static final int DEAD = 0;

    /** A rider on a dead giant, with position and rotation. */
    public static final int RIDE = 1;

    /** The rider got off. */
    public static final int OFF = 2;

    /**
     * A DEAD packet with no rider, yaw or body rotation.
     */
    public GiantPartsPacket(int deadId, List<HitShapes.Box> boxes, double x, double y, double z) {
        this(DEAD, deadId, 0, boxes, x, y, z, 0, 0);
    }

    /**
     * Takes the rider first and then the giant, and stores the giant in deadId.
     */
    public static GiantPartsPacket ride(int rider, int giant, double x, double y, double z, float yaw, float body) {
        return new GiantPartsPacket(RIDE, giant, rider, List.of(), x, y, z, yaw, body);
    }

    /**
     * Only the rider matters for OFF. Everything else is zeroed.
     */
    public static GiantPartsPacket off(int rider) {
        return new GiantPartsPacket(OFF, 0, rider, List.of(), 0, 0, 0, 0, 0);
    }

    public static void encode(GiantPartsPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.kind);
        buf.writeVarInt(p.deadId);
        buf.writeVarInt(p.rider);
        // At most 40 boxes are written, so 55 boxes send only the first 40 and the rest are lost.
        int n = Math.min(p.boxes.size(), 40);
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) p.boxes.get(i).write(buf);
        buf.writeDouble(p.x);
        buf.writeDouble(p.y);
        buf.writeDouble(p.z);
        buf.writeFloat(p.yaw);
        buf.writeFloat(p.body);
    }

    public static GiantPartsPacket decode(FriendlyByteBuf buf) {
        int kind = buf.readVarInt();
        int id = buf.readVarInt();
        int rider = buf.readVarInt();
        int n = buf.readVarInt();
        // Counts outside 0..40 are rejected before the list is allocated, so a length prefix
        // cannot force a large list. The exception propagates out of decode.
        if (n < 0 || n > 40) throw new IllegalArgumentException("a dead giant of " + n + " parts");
        List<HitShapes.Box> boxes = new ArrayList<>(n);
        for (int i = 0; i < n; i++) boxes.add(HitShapes.Box.read(buf));
        // The position and rotation follow the boxes on the wire, and they are read left to right
        // in that order.
        return new GiantPartsPacket(kind, id, rider, boxes, buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat());
    }

    public static void handle(GiantPartsPacket packet, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        if (c.getDirection().getReceptionSide().isServer()) {
            ServerPlayer sender = c.getSender();
            c.enqueueWork(() -> {
                // NetGuard is consulted for every packet of any kind before anything else happens.
                if (sender == null || !NetGuard.allow(sender, NetGuard.Kind.LIVE_SHAPE)) return;
                if (packet.kind == DEAD) {
                    GiantStand.report(sender, packet.deadId, packet.boxes,
                            new Vec3(packet.x, packet.y, packet.z));
                } else if (packet.kind == RIDE || packet.kind == OFF) {
                    boolean on = packet.kind == RIDE;
                    // A refused ride is not passed on; getting off always is.
                    if (!GiantStand.ride(sender, packet.deadId, on, packet.x, packet.y, packet.z) && on) return;
                    // The relay is rebuilt from the sender's id, so the rider field a client sent
                    // is never passed on.
                    GiantPartsPacket told = on
                            ? ride(sender.getId(), packet.deadId, packet.x, packet.y, packet.z, packet.yaw, packet.body)
                            : off(sender.getId());
                    // Goes to every player tracking the sender, except the sender.
                    for (ServerPlayer player : VisceralNetwork.trackers(sender.serverLevel(), sender)) {
                        if (player != sender) VisceralNetwork.sendTo(player, told);
                    }
                }
            });
        } else {
            c.enqueueWork(() -> {
                // The field is read once into a local, so the null check and the call see the same
                // consumer.
                Consumer<GiantPartsPacket> to = GiantStand.remoteRides;
                // DEAD packets that reach a client are ignored.
                if (to != null && (packet.kind == RIDE || packet.kind == OFF)) to.accept(packet);
            });
        }
        c.setPacketHandled(true);
    }
}
