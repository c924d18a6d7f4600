/*
 * Carries a down clock's state to the client, where handle passes it to the client hook on the
 * main thread.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/** A down clock for the client: ticks left, its full length, its kind and whether it is a struggle. */
public record DownClockPacket(int left, int length, byte kind, boolean struggle) {

    /**
     * Both tick counts are written as varints, so small values take few bytes.
     */
    public static void encode(DownClockPacket packet, FriendlyByteBuf buf) {
        buf.writeVarInt(packet.left);
        buf.writeVarInt(packet.length);
        buf.writeByte(packet.kind);
        buf.writeBoolean(packet.struggle);
    }

    public static DownClockPacket decode(FriendlyByteBuf buf) {
        // Reads two varints, a byte and a boolean, the same order encode writes them.
        return new DownClockPacket(buf.readVarInt(), buf.readVarInt(), buf.readByte(), buf.readBoolean());
    }

    public static void handle(DownClockPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onDownClock(packet));
        ctx.get().setPacketHandled(true);
    }
}
