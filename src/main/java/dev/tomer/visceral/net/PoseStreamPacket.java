/*
 * Carries a client's stream for one body to the server, where pose frames and ownership changes
 * share one variable-length format keyed by flags. encode and decode both test POSE|SETTLED to
 * decide whether the time, position and pose follow, so the two sides must agree on that test.
 * handle charges the sender against a rate bucket and passes accepted packets to
 * SharedBodies.onStream.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.platform.net.NetworkEvent;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * client → server: the body stream, one packet per body. Pose frames carry position and pose;
 * claim and release packets carry only the flags.
 */
public record PoseStreamPacket(int bodyId, int epoch, byte flags, int timeMs, double rx, double ry,
                               double rz, byte[] pose) {

    /** Flags that carry a pose payload. */
    public static final byte POSE = 1, SETTLED = 2;

    /** Flags for taking and giving up a body; no payload. */
    public static final byte CLAIM = 4, RELEASE = 8;

    private static final byte[] NONE = new byte[0];

    /**
     * Builds a packet with no payload, such as a claim or release, using the shared empty array as
     * its pose.
     */
    public static PoseStreamPacket hand(int bodyId, int epoch, byte flag) {
        return new PoseStreamPacket(bodyId, epoch, flag, 0, 0, 0, 0, NONE);
    }

    public boolean has(byte flag) {
        return (flags & flag) != 0;
    }

    public static void encode(PoseStreamPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.bodyId);
        buf.writeVarInt(p.epoch);
        buf.writeByte(p.flags);
        // Packets without POSE or SETTLED end after the flags.
        if ((p.flags & (POSE | SETTLED)) != 0) {
            // A packet flagged CLAIM|POSE (5) still carries the payload here, and handle charges
            // it to the CLAIM bucket.
            buf.writeInt(p.timeMs);
            buf.writeDouble(p.rx);
            buf.writeDouble(p.ry);
            buf.writeDouble(p.rz);
            buf.writeByteArray(p.pose.length <= 481 ? p.pose : new byte[0]);
        }
    }

    public static PoseStreamPacket decode(FriendlyByteBuf buf) {
        int id = buf.readVarInt();
        int epoch = buf.readVarInt();
        byte flags = buf.readByte();
        if ((flags & (POSE | SETTLED)) == 0) {
            // For example, flags CLAIM (4) gives 4 & 3 == 0, so reading stops after the flags,
            // just as encode stopped writing there.
            return new PoseStreamPacket(id, epoch, flags, 0, 0, 0, 0, NONE);
        }
        return new PoseStreamPacket(id, epoch, flags, buf.readInt(), buf.readDouble(),
            buf.readDouble(), buf.readDouble(),
            buf.readByteArray(481));
    }

    // Claims and releases are rate limited separately from pose frames.
    public static void handle(PoseStreamPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // The sender is read before the work is queued, and a packet with no sender is dropped
        // inside the queued work.
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (sender != null && NetGuard.allow(sender, (packet.has(CLAIM) || packet.has(RELEASE))
                ? NetGuard.Kind.CLAIM : NetGuard.Kind.POSE)) {
                SharedBodies.onStream(sender, packet);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
