/*
 * Sends a player's hero state from server to client: entity id, ticks left, the flying flag, and
 * the surge and crash windows, with every count written as a VarInt, then queues the record to the
 * client hook.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server → client: a player's hero state — ticks left, whether flying, and the ticks left
 * of the surge and crash windows.
 */
public record HeroStatePacket(int playerId, int ticksLeft, boolean flying, int surgeLeft, int crashLeft) {

    /** Both windows default to zero. */
    public HeroStatePacket(int playerId, int ticksLeft, boolean flying) {
        this(playerId, ticksLeft, flying, 0, 0);
    }

    public static void encode(HeroStatePacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.playerId);
        buf.writeVarInt(p.ticksLeft);
        buf.writeBoolean(p.flying);
        // Both windows always travel, as zeros when the short constructor built the record; a zero
        // VarInt takes one byte.
        buf.writeVarInt(p.surgeLeft);
        buf.writeVarInt(p.crashLeft);
    }

    public static HeroStatePacket decode(FriendlyByteBuf buf) {
        // Read order must match encode: id, ticks, flag, surge, crash.
        return new HeroStatePacket(buf.readVarInt(), buf.readVarInt(), buf.readBoolean(),
                buf.readVarInt(), buf.readVarInt());
    }

    public static void handle(HeroStatePacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onHeroState(p));
        ctx.get().setPacketHandled(true);
    }
}
