/*
 * Sends a player's go-limp request to the server. There, serve checks the LIMP rate limit and then
 * calls GoLimp.request with kind 1 or 0. handle ignores packets that have no sending player.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.hit.GoLimp;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client to server: a go-limp request, passed on to {@link dev.tomer.visceral.hit.GoLimp#request}
 * as kind 1 when {@code what} is 1 and kind 0 otherwise.
 */
public record LimpPacket(byte what) {
    public static void encode(LimpPacket packet, FriendlyByteBuf buf) {
        buf.writeByte(packet.what);
    }

    public static LimpPacket decode(FriendlyByteBuf buf) {
        return new LimpPacket(buf.readByte());
    }

    public static void handle(LimpPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (sender == null) return;
            serve(sender, packet);
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Apply one request for {@code sender}; true if it was honoured.
     */
    public static boolean serve(ServerPlayer sender, LimpPacket packet) {
        // Any byte other than 1, including negatives, is folded to 0, so GoLimp.request only ever
        // sees 0 or 1. A refused rate check skips the request and returns false.
        return NetGuard.allow(sender, NetGuard.Kind.LIMP)
                && GoLimp.request(sender, packet.what == 1 ? (byte) 1 : (byte) 0);
    }
}
