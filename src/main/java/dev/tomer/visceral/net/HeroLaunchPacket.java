/*
 * Reports a released launch to the server as two floats, charge then heft, and on arrival calls
 * HeroGrip.launch for the sender with both values.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.hero.HeroGrip;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client → server: the wielder let go of a launch — {@link #charge()} spent, and
 * {@link #heft()} the weight it was given.
 */
public record HeroLaunchPacket(float charge, float heft) {

    /** Without a heft, the full weight of {@code 1.0} is used. */
    public HeroLaunchPacket(float charge) {
        this(charge, 1.0f);
    }

    public static void encode(HeroLaunchPacket p, FriendlyByteBuf buf) {
        buf.writeFloat(p.charge);
        buf.writeFloat(p.heft);
    }

    public static HeroLaunchPacket decode(FriendlyByteBuf buf) {
        return new HeroLaunchPacket(buf.readFloat(), buf.readFloat());
    }

    public static void handle(HeroLaunchPacket p, Supplier<NetworkEvent.Context> ctx) {
        // The launch only runs with a sender present and NetGuard.allow passing for the HERO kind,
        // the same kind HeroFlyPacket checks.
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (sender != null && NetGuard.allow(sender, NetGuard.Kind.HERO))
                HeroGrip.launch(sender, p.charge, p.heft);
        });
        ctx.get().setPacketHandled(true);
    }
}
