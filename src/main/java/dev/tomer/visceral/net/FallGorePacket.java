/*
 * Tells clients that a body landed hard and lived: the body's entity id, the part it landed on as
 * an ordinal byte, the point of contact and the fall height. On receipt the client hook's
 * onFallGore gets the whole packet in queued work.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/** Server → clients: a hard landing, to be carved and bled where the body hit. */
public record FallGorePacket(int id, byte region, double x, double y, double z, float height) {

    public static void encode(FallGorePacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.id);
        buf.writeByte(p.region);
        buf.writeDouble(p.x);
        buf.writeDouble(p.y);
        buf.writeDouble(p.z);
        buf.writeFloat(p.height);
    }

    public static FallGorePacket decode(FriendlyByteBuf buf) {
        return new FallGorePacket(buf.readVarInt(), buf.readByte(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat());
    }

    public static void handle(FallGorePacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onFallGore(packet));
        ctx.get().setPacketHandled(true);
    }
}
