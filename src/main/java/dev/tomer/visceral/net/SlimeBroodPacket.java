/*
 * Carries one stage of a slime brood's progress from server to clients as a fixed record: entity
 * id, stage byte, seed, two counts and three floats. encode and decode must keep the same field
 * order, and handle defers the client reaction to the hooks through enqueueWork.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A slime brood's progress — server to clients. {@code stage} is the stage just reached
 * ({@link #HELD}, {@link #TEAR}, {@link #CUT} or {@link #BURST}), {@code left} how many it leaves,
 * {@code freed} how many were freed.
 */
public record SlimeBroodPacket(int entityId, byte stage, long seed, int left, int freed,
                               float dx, float dy, float dz) {

    /**
     * Stage codes travel as one raw byte, and decode does not range-check them, so the client
     * receives whatever value was sent.
     */
    public static final byte HELD = 0;
    public static final byte TEAR = 1;
    public static final byte CUT = 2;
    public static final byte BURST = 3;

    /**
     * Id and counts go as VARINTs, so small non-negative values cost one byte, while negative
     * values still round-trip but take five.
     */
    public static void encode(SlimeBroodPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.entityId);
        buf.writeByte(p.stage);
        buf.writeLong(p.seed);
        buf.writeVarInt(p.left);
        buf.writeVarInt(p.freed);
        buf.writeFloat(p.dx);
        buf.writeFloat(p.dy);
        buf.writeFloat(p.dz);
    }

    public static SlimeBroodPacket decode(FriendlyByteBuf buf) {
        return new SlimeBroodPacket(buf.readVarInt(), buf.readByte(), buf.readLong(),
                buf.readVarInt(), buf.readVarInt(),
                buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    public static void handle(SlimeBroodPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onSlimeBrood(packet));
        ctx.get().setPacketHandled(true);
    }
}
