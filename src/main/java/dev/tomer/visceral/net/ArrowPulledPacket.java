/*
 * Carries a single entity id as a VarInt. On receipt, the client hook's onArrowPulled gets that id
 * in queued work.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/** Tells the client that an arrow was pulled out, so it can clean up after it. */
public record ArrowPulledPacket(int projectileId) {

    public static void encode(ArrowPulledPacket p, FriendlyByteBuf buf) { buf.writeVarInt(p.projectileId); }
    public static ArrowPulledPacket decode(FriendlyByteBuf buf) { return new ArrowPulledPacket(buf.readVarInt()); }

    public static void handle(ArrowPulledPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // VisceralHooks.client() is looked up inside the lambda, so it is resolved only when the
        // queued work runs.
        ctx.get().enqueueWork(() -> VisceralHooks.client().onArrowPulled(packet.projectileId()));
        ctx.get().setPacketHandled(true);
    }
}
