/*
 * Sends a horizontal tug from server to client as two floats, x then z, and on arrival queues them
 * to the client hook's grab-tug callback.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server → client: the horizontal tug ({@code x}, {@code z}) given to a grabbed creature.
 */
public record GrabTugPacket(float x, float z) {
    public static void encode(GrabTugPacket p, FriendlyByteBuf buf) {
        // Eight bytes in all; decode must read x before z to match this order.
        buf.writeFloat(p.x);
        buf.writeFloat(p.z);
    }

    public static GrabTugPacket decode(FriendlyByteBuf buf) {
        return new GrabTugPacket(buf.readFloat(), buf.readFloat());
    }

    public static void handle(GrabTugPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onGrabTug(packet.x, packet.z));
        ctx.get().setPacketHandled(true);
    }
}
