/*
 * Sends an entity's shape state from server to clients as four VARINTs. encode shifts kind by one
 * and clamps the tick counts, and decode undoes only the shift. handle then passes the record to
 * the client hooks through enqueueWork.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Shapeshift state — server to clients: "now, the kind became X at phase T of duration D".
 * {@code kind} may be -1, so it travels shifted by one; elapsed and duration travel as
 * VARINTs, clamped to 0 and above.
 *
 * @param kind     shape id, or -1
 * @param elapsed  ticks that had run when this packet left
 * @param duration length in ticks
 */
public record TransformPacket(int entityId, int kind, int elapsed, int duration) {

    public static void encode(TransformPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.entityId);
        buf.writeVarInt(p.kind + 1); // shifted so -1 encodes as 0
        // A negative elapsed or duration, say -3, is sent as 0, so the client never sees negative
        // tick counts.
        buf.writeVarInt(Math.max(0, p.elapsed));
        buf.writeVarInt(Math.max(0, p.duration));
    }

    public static TransformPacket decode(FriendlyByteBuf buf) {
        // kind comes back unshifted: wire 0 becomes -1 and wire 3 becomes kind 2.
        return new TransformPacket(buf.readVarInt(), buf.readVarInt() - 1,
                buf.readVarInt(), buf.readVarInt());
    }

    public static void handle(TransformPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onTransform(p));
        ctx.get().setPacketHandled(true);
    }
}
