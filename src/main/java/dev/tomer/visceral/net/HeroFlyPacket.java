/*
 * Tells the server the wielder took off, landed or stopped flying, as one action byte, and on
 * arrival passes it to HeroSerum.onFly for the sender.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client → server: the wielder took off, landed, or stopped flying.
 */
public record HeroFlyPacket(byte action) {
    public static final byte TAKE_OFF = 0;
    public static final byte LAND = 1;
    public static final byte STOP = 2;

    public static void encode(HeroFlyPacket p, FriendlyByteBuf buf) { buf.writeByte(p.action); }

    public static HeroFlyPacket decode(FriendlyByteBuf buf) { return new HeroFlyPacket(buf.readByte()); }

    public static void handle(HeroFlyPacket p, Supplier<NetworkEvent.Context> ctx) {
        // With no sender, or when NetGuard.allow refuses the HERO kind, the action is dropped.
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (sender != null && NetGuard.allow(sender, NetGuard.Kind.HERO))
                HeroSerum.onFly(sender, p.action);
        });
        ctx.get().setPacketHandled(true);
    }
}
