/*
 * Carries a tie control from a client player: an action code, a target entity id and a spot byte,
 * in the same order for encode and decode. The server handle drops the request when there is no
 * sender or NetGuard refuses the TIE kind. Otherwise it passes the raw values to Ties.onAction
 * inside LogOnce.guard.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.platform.net.NetworkEvent;
import dev.tomer.visceral.tie.Ties;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** The tie controls — a tie action sent by a client player. */
public record TieActionPacket(byte action, int targetId, byte spot) {
    /**
     * These codes are not checked here; the raw action byte goes straight to Ties.onAction.
     */
    public static final byte START = 0;
    public static final byte CANCEL = 1;
    public static final byte UNTIE = 2;
    public static final byte LEAD = 3;

    public static void encode(TieActionPacket p, FriendlyByteBuf buf) {
        buf.writeByte(p.action);
        buf.writeVarInt(p.targetId);
        buf.writeByte(p.spot);
    }

    public static TieActionPacket decode(FriendlyByteBuf buf) {
        return new TieActionPacket(buf.readByte(), buf.readVarInt(), buf.readByte());
    }

    public static void handle(TieActionPacket p, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (sender == null || !NetGuard.allow(sender, NetGuard.Kind.TIE)) return;
            LogOnce.guard("a lead tied or untied", () -> Ties.onAction(sender, p.action, p.targetId, p.spot));
        });
        ctx.get().setPacketHandled(true);
    }
}
