/*
 * Positions are packed flat, three doubles per drip, alongside parallel colour and kind arrays.
 * The compact constructor trims all three arrays to one count, so drip i always owns at[i*3] to
 * at[i*3+2]. decode reads the count as an unsigned byte capped at MAX and builds the packet
 * through that same constructor. handle drops the whole packet if sane fails.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.blood.BloodHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Blood drips for the client to show: a position, a colour and a kind each, at most MAX to a packet.
 */
public record BloodDripPacket(double[] at, int[] colours, byte[] kinds) {
    public static final int MAX = 48;

    /** What a drip hangs from. */
    public static final byte CEILING = 0, WOUND = 1, BODY = 2;

    /** Trims the arrays to the same count of drips, no more than MAX. */
    public BloodDripPacket {
        // The count is the smallest of MAX, whole position triples, colours and kinds. For
        // example, at of length 10, 5 colours and 4 kinds give min(48, 3, 5, 4) = 3, so at is cut
        // to 9 values.
        int n = Math.min(MAX, Math.min(at.length / 3, Math.min(colours.length, kinds.length)));
        at = Arrays.copyOf(at, n * 3);
        colours = Arrays.copyOf(colours, n);
        kinds = Arrays.copyOf(kinds, n);
    }

    /**
     * colours gives the count because the constructor has already trimmed all three arrays to the
     * same length.
     */
    public int count() { return colours.length; }

    public static void encode(BloodDripPacket p, FriendlyByteBuf buf) {
        // The count is at most 48, so it fits in one byte.
        buf.writeByte(p.count());
        for (int i = 0; i < p.count(); i++) {
            buf.writeDouble(p.at[i * 3]); buf.writeDouble(p.at[i * 3 + 1]); buf.writeDouble(p.at[i * 3 + 2]);
            // Only the low 24 bits are sent, so any higher byte of the colour is lost.
            // readUnsignedMedium then yields a value from 0 to 0xFFFFFF.
            buf.writeMedium(p.colours[i] & 0xffffff);
            buf.writeByte(p.kinds[i]);
        }
    }

    public static BloodDripPacket decode(FriendlyByteBuf buf) {
        // An incoming byte can be as large as 255, so the count is capped again here rather than
        // trusted.
        int n = Math.min(MAX, buf.readUnsignedByte());
        double[] at = new double[n * 3];
        int[] colours = new int[n];
        byte[] kinds = new byte[n];
        for (int i = 0; i < n; i++) {
            at[i * 3] = buf.readDouble();
            at[i * 3 + 1] = buf.readDouble();
            at[i * 3 + 2] = buf.readDouble();
            colours[i] = buf.readUnsignedMedium();
            kinds[i] = buf.readByte();
        }
        return new BloodDripPacket(at, colours, kinds);
    }

    /** Rejects positions that are not finite or lie beyond the world's bounds, and unknown kinds. */
    public boolean sane() {
        // Every coordinate must be finite and no more than 3.0E7 from zero, and a single bad value
        // rejects the whole packet.
        for (double v : at) if (!Double.isFinite(v) || Math.abs(v) > 3.0E7) return false;
        // Only CEILING, WOUND and BODY (0 to 2) are accepted.
        for (byte k : kinds) if (k < CEILING || k > BODY) return false;
        return true;
    }

    public static void handle(BloodDripPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // sane runs before any work is queued. A failing packet is still marked handled, so it is
        // dropped silently.
        if (packet.sane()) ctx.get().enqueueWork(() -> BloodHooks.client().onDrips(packet));
        ctx.get().setPacketHandled(true);
    }
}
