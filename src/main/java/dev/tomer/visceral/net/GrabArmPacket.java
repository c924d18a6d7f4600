/*
 * Relays a player's hand position and hold state to nearby players. The server drops a packet
 * whose coordinates are not finite, that NetGuard refuses, or whose holding hand lies beyond
 * reach. It then re-sends the packet under the sender's own id to the players watching the
 * sender's chunk. Clients hand each packet to the client hook.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Someone's hand, where it is, empty or not, and how it is using that, for everyone else to watch. */
public record GrabArmPacket(int playerId, boolean holding, float x, float y, float z, byte flags) {

    /** The right hand. */
    public static final byte RIGHT = 1;

    /** The left hand. */
    public static final byte LEFT = 2;

    /** A throw is charging. */
    public static final byte CHARGING = 4;

    /** The hand has thrown. */
    public static final byte THREW = 8;

    /** How far from the eye a holding hand may be, scaled by the sender's hand reach. */
    public static final double MAX_REACH = 8.0;

    /**
     * Lets the reach check compare squared distances without taking a square root.
     */
    private static double square(double d) { return d * d; }

    public static void encode(GrabArmPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.playerId);
        buf.writeBoolean(p.holding);
        buf.writeFloat(p.x);
        buf.writeFloat(p.y);
        buf.writeFloat(p.z);
        buf.writeByte(p.flags);
    }

    public static GrabArmPacket decode(FriendlyByteBuf buf) {
        return new GrabArmPacket(buf.readVarInt(), buf.readBoolean(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readByte());
    }

    public static void handle(GrabArmPacket p, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        if (c.getDirection().getReceptionSide().isServer()) {
            ServerPlayer sender = c.getSender();
            // The sum of x, y and z is not finite if any one of them is NaN or infinite. The reach
            // limit is MAX_REACH times the hand reach, squared: a reach of 1.0 allows 8 blocks,
            // which is 64 squared. A hand that is not holding skips the reach check.
            c.enqueueWork(() -> {
                // A holding hand beyond the sender's reach is dropped.
                if (sender == null || !Float.isFinite(p.x + p.y + p.z)
                        || !NetGuard.allow(sender, NetGuard.Kind.GRAB_ARM)
                        || p.holding && sender.getEyePosition().distanceToSqr(p.x, p.y, p.z)
                                > square(MAX_REACH * MobGrabs.handReach(sender))) return;
                // Relay under the sender's own id, not the one the client sent.
                GrabArmPacket out = new GrabArmPacket(sender.getId(), p.holding, p.x, p.y, p.z, p.flags);
                // The relay happens only when the sender's level is a ServerLevel.
                Level current = sender.level();
                if (current instanceof ServerLevel level) {
                    for (ServerPlayer watcher : level.getChunkSource().chunkMap
                            .getPlayers(sender.chunkPosition(), false)) {
                        // The sender is never sent its own hand back.
                        if (watcher != sender) VisceralNetwork.sendTo(watcher, out);
                    }
                }
            });
        } else {
            // The client hook receives the fields just as they were relayed.
            c.enqueueWork(() -> VisceralHooks.client().onGrabArm(p.playerId, p.holding, p.x, p.y, p.z, p.flags));
        }
        c.setPacketHandled(true);
    }
}
