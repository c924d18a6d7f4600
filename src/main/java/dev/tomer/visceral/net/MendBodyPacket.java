/*
 * Carries one of three body events from server to clients in a single fixed-layout record, with
 * kind choosing how the other fields are read. The factories fill the fields each kind uses and
 * zero or default the rest, so packets are easiest to build through them. encode and decode write
 * and read all nine fields in the same order every time, velocity and position included, so the
 * two must change together. handle defers the work through enqueueWork to the client hook's
 * onMendBody and marks the packet handled.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server → clients. Three jobs in one packet type, picked by {@code kind}.
 *
 * <ul>
 *   <li>{@link #WRECK}: a body was wrecked; {@code head} is a {@code HEAD_*}, {@code torso} whether
 *       the torso goes too, {@code now} the immediate flag, and {@link #LEFT} in {@code parts} marks
 *       the left side. {@code x/y/z} carry an optional launch velocity.</li>
 *   <li>{@link #REGROW}: {@code parts} have regrown.</li>
 *   <li>{@link #CORE}: a remains' core position {@code x/y/z}; {@code now} is whether it has landed.</li>
 * </ul>
 */
public record MendBodyPacket(byte kind, int entityId, byte head, boolean torso, boolean now,
                             byte parts, double x, double y, double z) {

    public static final byte WRECK = 0, REGROW = 1, CORE = 2;

    /**
     * HEAD_* are whole values for the head field, while TORSO, HEAD, LIMBS and LEFT are single
     * bits (1, 2, 4, 8) OR-ed into parts; for example, a regrow of torso and limbs sends parts 5.
     */
    public static final byte HEAD_WHOLE = 0, HEAD_OFF = 1, HEAD_GONE = 2;
    public static final byte TORSO = 1, HEAD = 2, LIMBS = 4, LEFT = 1 << 3;

    /**
     * Sets x/y/z to zero, for packets that carry no vector.
     */
    public MendBodyPacket(byte kind, int entityId, byte head, boolean torso, boolean now,
                          byte parts) {
        this(kind, entityId, head, torso, now, parts, 0, 0, 0);
    }

    public static MendBodyPacket wreck(int entityId, byte head, boolean torso, boolean now) {
        return new MendBodyPacket(WRECK, entityId, head, torso, now, (byte) 0);
    }

    /** A wreck with a launch velocity; {@code left} sets {@link #LEFT} in the parts. */
    public static MendBodyPacket wreck(int entityId, byte head, boolean torso, boolean now,
                                       boolean left, double mx, double my, double mz) {
        return new MendBodyPacket(WRECK, entityId, head, torso, now, left ? LEFT : 0,
            mx, my, mz);
    }

    public static MendBodyPacket regrow(int entityId, byte parts) {
        // Head and torso are fixed placeholders here, since only parts matters for REGROW, and now
        // is set to true.
        return new MendBodyPacket(REGROW, entityId, (byte) 0, false, true, parts);
    }

    /** A remains' core position; {@code landed} rides in the {@code now} field. */
    public static MendBodyPacket core(int entityId, byte head, boolean torso, boolean landed,
                                      double x, double y, double z) {
        return new MendBodyPacket(CORE, entityId, head, torso, landed, (byte) 0, x, y, z);
    }

    public boolean left() { return (parts & LEFT) != 0; }

    public static void encode(MendBodyPacket p, FriendlyByteBuf buf) {
        buf.writeByte(p.kind);
        buf.writeVarInt(p.entityId);
        buf.writeByte(p.head);
        buf.writeBoolean(p.torso);
        buf.writeBoolean(p.now);
        buf.writeByte(p.parts);
        buf.writeDouble(p.x);
        buf.writeDouble(p.y);
        buf.writeDouble(p.z);
    }

    public static MendBodyPacket decode(FriendlyByteBuf buf) {
        return new MendBodyPacket(buf.readByte(), buf.readVarInt(), buf.readByte(), buf.readBoolean(),
            buf.readBoolean(), buf.readByte(), buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public static void handle(MendBodyPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onMendBody(packet));
        ctx.get().setPacketHandled(true);
    }
}
