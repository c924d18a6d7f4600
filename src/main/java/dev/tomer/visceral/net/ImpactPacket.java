/*
 * Carries one hit on an entity from server to client, with a gore level and a seed for the
 * client's effects. The shorter constructors default gore to GORE_FULL and draw a fresh seed from
 * newSeed. encode and decode keep the same field order. handle passes the decoded packet to the
 * client hooks as queued work.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server → client: entity {@code entityId} took a hit at {@code hit}, with a {@code directId}, a gore
 * level and a {@code seed} for the client's effects.
 */
public record ImpactPacket(int entityId, HitInfo hit, int directId, byte gore, int seed) {

    /** Full gore; the default. */
    public static final byte GORE_FULL = 2;
    /** Bruise only. */
    public static final byte GORE_BRUISE = 1;
    /** No gore. */
    public static final byte GORE_NONE = 0;

    public ImpactPacket(int entityId, HitInfo hit, int directId) {
        this(entityId, hit, directId, GORE_FULL);
    }

    public ImpactPacket(int entityId, HitInfo hit, int directId, byte gore) {
        this(entityId, hit, directId, gore, newSeed());
    }

    /** A random odd seed, so it is never zero. */
    public static int newSeed() {
        // OR-ing in 1 sets the low bit, so a draw of 0 becomes 1 and 6 becomes 7; only odd values
        // come out.
        return ThreadLocalRandom.current().nextInt() | 1;
    }

    /**
     * The seed is sent as raw int bits so the signed value round trips exactly.
     */
    public static void encode(ImpactPacket packet, FriendlyByteBuf buf) {
        buf.writeVarInt(packet.entityId);
        packet.hit.write(buf);
        // A directId of -1 goes out as VarInt 0, one byte, instead of the five bytes a negative
        // VarInt takes; decode subtracts 1 to restore it.
        buf.writeVarInt(packet.directId + 1); // -1 -> 0
        buf.writeByte(packet.gore);
        buf.writeInt(packet.seed);
    }

    public static ImpactPacket decode(FriendlyByteBuf buf) {
        // Java evaluates the arguments left to right, which matches the write order in encode.
        return new ImpactPacket(buf.readVarInt(), HitInfo.read(buf), buf.readVarInt() - 1, buf.readByte(), buf.readInt());
    }

    /**
     * Client side: hand the impact to the client hooks.
     */
    public static void handle(ImpactPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onImpactPacket(packet));
        ctx.get().setPacketHandled(true);
    }
}
