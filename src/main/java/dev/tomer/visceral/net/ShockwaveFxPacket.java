/*
 * Shows another player's shockwave to a client: the caster's eye position, the push direction and
 * the item's level. On receipt the client hook's onShockwaveFx gets the whole packet in queued
 * work.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/** Server → client: a shockwave cast by someone else, drawn from the given point. */
public record ShockwaveFxPacket(double x, double y, double z, float dx, float dy, float dz, int level) {

    public static void encode(ShockwaveFxPacket p, FriendlyByteBuf buf) {
        buf.writeDouble(p.x);
        buf.writeDouble(p.y);
        buf.writeDouble(p.z);
        buf.writeFloat(p.dx);
        buf.writeFloat(p.dy);
        buf.writeFloat(p.dz);
        buf.writeVarInt(p.level);
    }

    public static ShockwaveFxPacket decode(FriendlyByteBuf buf) {
        return new ShockwaveFxPacket(buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readVarInt());
    }

    public static void handle(ShockwaveFxPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onShockwaveFx(packet));
        ctx.get().setPacketHandled(true);
    }
}
