/*
 * Tells clients that a living entity's liquid state changed; a liquid of WORN_OFF means it ended.
 * The packet is two VarInts, and handle passes it to the client hooks as queued work.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server → client: this living entity's liquid state changed.
 */
public record LivingChemPacket(int entityId, int liquid) {

    /** Sentinel {@link #liquid} meaning "wore off". */
    public static final int WORN_OFF = -1;

    public static void encode(LivingChemPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.entityId);
        // WORN_OFF (-1) is a negative VarInt and takes five bytes on the wire.
        buf.writeVarInt(p.liquid);
    }

    public static LivingChemPacket decode(FriendlyByteBuf buf) {
        return new LivingChemPacket(buf.readVarInt(), buf.readVarInt());
    }

    public static void handle(LivingChemPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onLivingChem(packet));
        ctx.get().setPacketHandled(true);
    }
}
