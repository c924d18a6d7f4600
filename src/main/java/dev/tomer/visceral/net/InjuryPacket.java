/*
 * Carries one injury-screen request, an action byte and an int argument, from a client to the
 * server. handle drops the request when there is no sending player or when the INJURY rate limit
 * refuses it. Otherwise it passes action and arg, unchecked here, to SelfInjuries.handle inside
 * LogOnce.guard.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.hit.SelfInjuries;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client to server for the injury GUI. The action is carried out on the server by
 * {@link dev.tomer.visceral.hit.SelfInjuries}.
 */
public record InjuryPacket(byte action, int arg) {
    /** Ask for the injury listing. */
    public static final byte LIST = 0;
    /** Pull out the stuck thing named by {@code arg}. */
    public static final byte PULL = 1;
    /** Bandage what {@code arg} names. */
    public static final byte BANDAGE = 2;

    public static void encode(InjuryPacket p, FriendlyByteBuf buf) {
        buf.writeByte(p.action);
        buf.writeVarInt(p.arg);
    }

    public static InjuryPacket decode(FriendlyByteBuf buf) {
        return new InjuryPacket(buf.readByte(), buf.readVarInt());
    }

    public static void handle(InjuryPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // The sender is captured on the network thread; the null check and rate check run inside
        // the queued work.
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (sender == null || !NetGuard.allow(sender, NetGuard.Kind.INJURY)) return;
            // The call runs inside LogOnce.guard under the label for the injury screen.
            LogOnce.guard("the injury screen",
                    () -> SelfInjuries.handle(sender, packet.action, packet.arg));
        });
        ctx.get().setPacketHandled(true);
    }
}
