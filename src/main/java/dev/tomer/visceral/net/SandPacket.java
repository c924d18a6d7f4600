/*
 * Carries Bio-Sand feedback to clients in two layouts chosen by the kind byte. GLASS writes a
 * fixed number of longs plus a position, while WOUND writes only a HitInfo; decode mirrors that
 * choice before handle hands the record to the client hook.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.chem.SandBody;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server → clients: Bio-Sand feedback for entity {@code id} — two kinds,
 * same transport:
 *
 * <ul>
 *   <li>{@link #GLASS} (<b>default</b>): a fixed-length bit field
 *       ({@code SandBody.ALL_LONGS} longs) at {@code (x, y, z)}.</li>
 *   <li>{@link #WOUND}: a {@link HitInfo} for the entity.</li>
 * </ul>
 */
public record SandPacket(int id, byte kind, long[] glass, float x, float y, float z,
                         @Nullable HitInfo hit) {
    public static final byte GLASS = 0;
    public static final byte WOUND = 1;

    public static SandPacket glass(int id, long[] bits, double x, double y, double z) {
        // The position is narrowed from double to float for the wire.
        return new SandPacket(id, GLASS, bits, (float) x, (float) y, (float) z, null);
    }

    public static SandPacket wound(int id, HitInfo hit) {
        // An empty bit array and a zero position fill the GLASS fields that WOUND doesn't use.
        return new SandPacket(id, WOUND, new long[0], 0f, 0f, 0f, hit);
    }

    public static void encode(SandPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.id);
        buf.writeByte(p.kind);
        if (p.kind == WOUND && p.hit != null) {
            p.hit.write(buf);
            return;
        }
        // Zero-pad short or missing arrays to the fixed length
        for (int i = 0; i < SandBody.ALL_LONGS; i++)
            buf.writeLong(p.glass != null && i < p.glass.length ? p.glass[i] : 0L);
        // The floats follow the bit block, whose length is fixed, which is why the loop pads short
        // arrays with zeros and stops after ALL_LONGS entries of longer ones.
        buf.writeFloat(p.x);
        buf.writeFloat(p.y);
        buf.writeFloat(p.z);
    }

    public static SandPacket decode(FriendlyByteBuf buf) {
        int id = buf.readVarInt();
        byte kind = buf.readByte();
        // Any kind byte other than WOUND is decoded as GLASS, and the resulting record's kind is
        // forced to GLASS.
        if (kind == WOUND) {
            return wound(id, HitInfo.read(buf));
        }
        long[] bits = new long[SandBody.ALL_LONGS];
        for (int i = 0; i < bits.length; i++) bits[i] = buf.readLong();
        return new SandPacket(id, GLASS, bits, buf.readFloat(), buf.readFloat(), buf.readFloat(), null);
    }

    public static void handle(SandPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onSand(packet));
        ctx.get().setPacketHandled(true);
    }
}
