/*
 * Tells clients to play the revival splash. Three doubles are written and read in x, y, z order,
 * and handle defers the client hook to the main thread.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server → clients: plays the revival splash at the given position.
 */
public record ReviveSplashPacket(double x, double y, double z) {
    public static void encode(ReviveSplashPacket p, FriendlyByteBuf buf) {
        buf.writeDouble(p.x);
        buf.writeDouble(p.y);
        buf.writeDouble(p.z);
    }

    public static ReviveSplashPacket decode(FriendlyByteBuf buf) {
        return new ReviveSplashPacket(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public static void handle(ReviveSplashPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // The whole record goes to the client hook, which reads the position from it.
        ctx.get().enqueueWork(() -> VisceralHooks.client().onReviveSplash(packet));
        ctx.get().setPacketHandled(true);
    }
}
