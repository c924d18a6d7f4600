/*
 * Tells clients which limbs an entity has lost and what its packed cut state is. lostMask packs
 * several fields into one int: RESET at 0x80, the crawl flags at 0x100 and 0x200, lame bits from
 * bit 10, and MENDED at 0x4000, all above the limb bits. The two-argument constructor sends
 * LimbCut.PACKED_WHOLE as the cuts.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.combat.LimbCut;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server → client: entity {@code entityId}'s lost limbs in {@code lostMask}, with flag bits above the
 * limb bits, and its packed {@code cuts}.
 */
public record LimbPacket(int entityId, int lostMask, int cuts) {

    /** Bit set in {@link #lostMask} that means "reset the whole record". */
    public static final int RESET = 0x80;

    /** Crawl flags, packed into {@link #lostMask} above the limb bits. */
    public static final int CRAWLED_LEFT = 0x100;
    /**
     * CRAWLED_RIGHT is bit 9, directly below the lame bits starting at LAME_SHIFT.
     */
    public static final int CRAWLED_RIGHT = 0x200;
    /** Shift of the lame bits within {@link #lostMask}. */
    public static final int LAME_SHIFT = 10;
    /** A part was mended. */
    public static final int MENDED = 0x4000;

    /**
     * Default: no cuts, {@link LimbCut#PACKED_WHOLE}.
     */
    public LimbPacket(int entityId, int lostMask) {
        this(entityId, lostMask, LimbCut.PACKED_WHOLE);
    }

    public static void encode(LimbPacket packet, FriendlyByteBuf buf) {
        buf.writeVarInt(packet.entityId);
        // All three fields are VarInts; a mask with MENDED (0x4000, bit 14) set needs 15 bits, so
        // it takes three bytes.
        buf.writeVarInt(packet.lostMask);
        buf.writeVarInt(packet.cuts);
    }

    public static LimbPacket decode(FriendlyByteBuf buf) {
        return new LimbPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
    }

    /**
     * Client side: hand the limb state to the client hooks.
     */
    public static void handle(LimbPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // Decoding happens on the network thread; the client hooks see the packet later as queued
        // work.
        ctx.get().enqueueWork(() -> VisceralHooks.client().onLimbPacket(packet));
        ctx.get().setPacketHandled(true);
    }
}
