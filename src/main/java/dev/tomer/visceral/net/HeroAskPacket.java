/*
 * Asks the server for a hero move, sent as a single byte from the constants below, and on arrival
 * hands it to HeroMoves.onAsk for the sending player.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.hero.HeroMoves;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client → server: the wielder asks for a move; {@link HeroMoves} decides what comes of it.
 */
public record HeroAskPacket(byte move) {
    public static final byte SPIKE = 0;
    public static final byte CLAP = 1;
    public static final byte SNATCH_ON = 2;
    public static final byte SNATCH_OFF = 3;
    public static final byte STAND = 4;
    public static final byte LAUNCH_HOLD = 5;
    public static final byte LAUNCH_GO = 6;
    public static final byte BEAM_ON = 7;
    public static final byte BEAM_OFF = 8;

    public static void encode(HeroAskPacket p, FriendlyByteBuf buf) { buf.writeByte(p.move); }

    public static HeroAskPacket decode(FriendlyByteBuf buf) { return new HeroAskPacket(buf.readByte()); }

    public static void handle(HeroAskPacket p, Supplier<NetworkEvent.Context> ctx) {
        // The sender is read before queuing and captured by the queued work; with no sender, or
        // when NetGuard.allow refuses the HERO_ASK kind, the move byte is ignored.
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (sender != null && NetGuard.allow(sender, NetGuard.Kind.HERO_ASK))
                HeroMoves.onAsk(sender, p.move);
        });
        ctx.get().setPacketHandled(true);
    }
}
