/*
 * Tells clients which body a hero grips, sending both entity ids as VarInts; a bodyId equal to
 * NONE means nothing is held.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server → client: which body a hero is gripping, or {@link #NONE}.
 */
public record HeroGripPacket(int heroId, int bodyId) {

    /** No body gripped. */
    public static final int NONE = -1;

    public static void encode(HeroGripPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.heroId);
        // NONE is -1, which takes five bytes as a VarInt.
        buf.writeVarInt(p.bodyId);
    }

    public static HeroGripPacket decode(FriendlyByteBuf buf) {
        return new HeroGripPacket(buf.readVarInt(), buf.readVarInt());
    }

    public static void handle(HeroGripPacket p, Supplier<NetworkEvent.Context> ctx) {
        // The full record is queued to the client hook.
        ctx.get().enqueueWork(() -> VisceralHooks.client().onHeroGrip(p));
        ctx.get().setPacketHandled(true);
    }
}
