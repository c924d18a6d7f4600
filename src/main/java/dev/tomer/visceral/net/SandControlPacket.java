/*
 * Sends a sand-control effect to clients. Ten fields are written in a fixed order, and decode
 * reads them back in that order while cleaning up the event and strength values. Handle then
 * passes the record to the client hook on the main thread.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server → clients: play the sand-control effect on `id` at a position
 * and direction, with a strength and a limbs byte. LOSE, LIMB and DEAD
 * are the event kinds.
 */
public record SandControlPacket(int id, byte event, float x, float y, float z,
                                float dx, float dy, float dz, float strength, byte limbs) {
    public static final byte LOSE = 0;
    public static final byte LIMB = 1;
    public static final byte DEAD = 2;

    public static void encode(SandControlPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.id);
        buf.writeByte(p.event);
        buf.writeFloat(p.x);
        buf.writeFloat(p.y);
        buf.writeFloat(p.z);
        buf.writeFloat(p.dx);
        buf.writeFloat(p.dy);
        buf.writeFloat(p.dz);
        buf.writeFloat(p.strength);
        // Which limbs the event concerns
        buf.writeByte(p.limbs);
    }

    public static SandControlPacket decode(FriendlyByteBuf buf) {
        int id = buf.readVarInt();
        // Validate the event id: an out-of-range byte falls back to LOSE
        byte event = buf.readByte();
        float x = buf.readFloat(), y = buf.readFloat(), z = buf.readFloat();
        float dx = buf.readFloat(), dy = buf.readFloat(), dz = buf.readFloat();
        // Clamp the strength to [0, 4]; a non-finite value becomes 1
        float strength = buf.readFloat();
        byte limbs = buf.readByte();
        // For example, an event byte of 5 becomes LOSE, and a strength of 7.5 becomes 4, -2
        // becomes 0 and NaN becomes 1; limbs and both vectors pass through unchanged.
        return new SandControlPacket(id, event >= LOSE && event <= DEAD ? event : LOSE,
                x, y, z, dx, dy, dz,
                Float.isFinite(strength) ? Math.max(0f, Math.min(4f, strength)) : 1f, limbs);
    }

    public static void handle(SandControlPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // Decode has already sanitized event and strength, so the client hook receives them within
        // their ranges.
        ctx.get().enqueueWork(() -> VisceralHooks.client().onSandControl(packet));
        ctx.get().setPacketHandled(true);
    }
}
