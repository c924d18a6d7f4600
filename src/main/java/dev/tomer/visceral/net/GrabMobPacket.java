/*
 * Carries a client's grab action on a mob to the server. handle does not check the direction and
 * always passes the packet to MobGrabs.onPacket for the sender on the main thread. The action byte
 * picks tug, ragdoll, hold, throw, release or push, and the two vectors travel as six floats.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * A client's grab action on a mob, with a velocity and a grab vector.
 */
public record GrabMobPacket(int entityId, byte action, float vx, float vy, float vz,
                            float gx, float gy, float gz) {

    /** Tug on the held body. */
    public static final byte TUG = 0;

    /** Let the body go limp. */
    public static final byte RAGDOLL = 1;

    /** Hold the body. */
    public static final byte HOLD = 2;

    /** Throw the held body. */
    public static final byte THROW = 3;

    /** Let go without throwing. */
    public static final byte RELEASE = 4;

    /** Push the body. */
    public static final byte PUSH = 5;

    /** With a zero grab vector. */
    public GrabMobPacket(int entityId, byte action, float vx, float vy, float vz) {
        // The grab vector becomes (0, 0, 0).
        this(entityId, action, vx, vy, vz, 0, 0, 0);
    }

    /**
     * The write order is the wire format: varint id, action byte, velocity, then the grab vector.
     */
    public static void encode(GrabMobPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.entityId);
        buf.writeByte(p.action);
        buf.writeFloat(p.vx);
        buf.writeFloat(p.vy);
        buf.writeFloat(p.vz);
        buf.writeFloat(p.gx);
        buf.writeFloat(p.gy);
        buf.writeFloat(p.gz);
    }

    public static GrabMobPacket decode(FriendlyByteBuf buf) {
        return new GrabMobPacket(buf.readVarInt(), buf.readByte(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    public static void handle(GrabMobPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // The sender is taken before the work is queued. A null sender makes the task do nothing.
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            // One sum covers all six floats: a NaN or infinity in any of them, or an overflowing
            // sum, drops the packet.
            if (sender != null && Float.isFinite(packet.vx + packet.vy + packet.vz
                    + packet.gx + packet.gy + packet.gz)) {
                // The entity id and action are passed on unchecked, so MobGrabs decides what each
                // one means.
                MobGrabs.onPacket(sender, packet.entityId, packet.action,
                        new Vec3(packet.vx, packet.vy, packet.vz),
                        new Vec3(packet.gx, packet.gy, packet.gz));
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
