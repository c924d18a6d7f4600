/*
 * Signals from a client player that it is struggling. The packet has no payload, so encode writes
 * nothing and decode always builds an empty record. On the server, handle reads the sender and
 * defers the work. That work drops the request when there is no sender or NetGuard refuses the
 * STRUGGLE kind. Otherwise it feeds DownClock first and then calls Ties inside LogOnce.guard.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.hit.DownClock;
import dev.tomer.visceral.platform.net.NetworkEvent;
import dev.tomer.visceral.tie.Ties;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * "I'm struggling" — sent by a client player. Feeds {@link DownClock}'s struggle and lets
 * {@link Ties} handle the struggle against a rope.
 */
public record StrugglePacket() {

    public static void encode(StrugglePacket packet, FriendlyByteBuf buf) {
        // No payload.
    }

    public static StrugglePacket decode(FriendlyByteBuf buf) {
        return new StrugglePacket();
    }

    public static void handle(StrugglePacket packet, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (sender == null) return;
            if (!NetGuard.allow(sender, NetGuard.Kind.STRUGGLE)) return;
            DownClock.struggle(sender);
            LogOnce.guard("struggling against a rope", () -> Ties.struggle(sender));
        });
        ctx.get().setPacketHandled(true);
    }
}
