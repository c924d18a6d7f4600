/*
 * Sends the blood drops of one swing to clients as parallel arrays with one entry per drop.
 * Positions and velocities are packed three values per drop. The compact constructor trims every
 * array to one drop count, and count() reads that count back. encode and decode walk the drops
 * with the same per-drop field order. handle forwards the packet to the blood client hooks only
 * when sane() accepts it.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.blood.BloodHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Blood drops shed by a swing, sent to clients as a finished plan.
 *
 * <p>Arrays come {@code SoA}. The compact constructor trims every array to the shortest common
 * drop count (at most {@link #MAX}), so mismatched lengths never throw.
 *
 * @param by       attacking entity id
 * @param at       per drop world position, xyz-interleaved
 * @param velocity per drop initial velocity, xyz-interleaved
 * @param stains   per drop stain value
 * @param colours  per drop 0xRRGGBB
 * @param ticks    per drop lifetime (0..40)
 */
public record SwingBloodPacket(int by, double[] at, float[] velocity,
                               float[] stains, int[] colours, byte[] ticks) {

    public static final int MAX = 24;

    /**
     * Example: with at of length 10, velocity 9 and the other arrays 5, n is min(24, 3, 3, 5, 5,
     * 5) = 3, so at is cut to 9 values. Arrays.copyOf also gives the record its own arrays.
     */
    public SwingBloodPacket {
        int n = Math.min(MAX, Math.min(at.length / 3, Math.min(velocity.length / 3,
                Math.min(stains.length, Math.min(colours.length, ticks.length)))));
        at = Arrays.copyOf(at, n * 3);
        velocity = Arrays.copyOf(velocity, n * 3);
        stains = Arrays.copyOf(stains, n);
        colours = Arrays.copyOf(colours, n);
        ticks = Arrays.copyOf(ticks, n);
    }

    /**
     * colours was trimmed to exactly n, so its length is the drop count, while at and velocity
     * hold three times as many values.
     */
    public int count() {
        return colours.length;
    }

    public static void encode(SwingBloodPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.by);
        // The count goes as one byte, which MAX of 24 always fits; decode reads it back unsigned.
        buf.writeByte(p.count());
        for (int i = 0; i < p.count(); i++) {
            buf.writeDouble(p.at[i * 3]);
            buf.writeDouble(p.at[i * 3 + 1]);
            buf.writeDouble(p.at[i * 3 + 2]);
            buf.writeFloat(p.velocity[i * 3]);
            buf.writeFloat(p.velocity[i * 3 + 1]);
            buf.writeFloat(p.velocity[i * 3 + 2]);
            buf.writeFloat(p.stains[i]);
            // Colour travels as three bytes, and the mask strips the top byte, so decode returns 0
            // to 0xFFFFFF.
            buf.writeMedium(p.colours[i] & 0xFFFFFF);
            buf.writeByte(p.ticks[i]);
        }
    }

    public static SwingBloodPacket decode(FriendlyByteBuf buf) {
        int by = buf.readVarInt();
        // Clamping to MAX bounds the array sizes allocated for a received count.
        int n = Math.min(MAX, buf.readUnsignedByte());
        double[] at = new double[n * 3];
        float[] velocity = new float[n * 3];
        float[] stains = new float[n];
        int[] colours = new int[n];
        byte[] ticks = new byte[n];
        for (int i = 0; i < n; i++) {
            at[i * 3] = buf.readDouble();
            at[i * 3 + 1] = buf.readDouble();
            at[i * 3 + 2] = buf.readDouble();
            velocity[i * 3] = buf.readFloat();
            velocity[i * 3 + 1] = buf.readFloat();
            velocity[i * 3 + 2] = buf.readFloat();
            stains[i] = buf.readFloat();
            colours[i] = buf.readUnsignedMedium();
            ticks[i] = buf.readByte();
        }
        return new SwingBloodPacket(by, at, velocity, stains, colours, ticks);
    }

    /** Cheap range check: rejects non-finite or out-of-range positions, velocities, stains and ticks. */
    public boolean sane() {
        for (double v : at) if (!Double.isFinite(v) || Math.abs(v) > 3.0E7) return false;
        for (float v : velocity) if (!Float.isFinite(v) || Math.abs(v) > 8.0f) return false;
        for (float s : stains) if (!Float.isFinite(s) || s < 0.0f || s > 2.0f) return false;
        for (byte t : ticks) if (t < 0 || t > 40) return false;
        return true;
    }

    public static void handle(SwingBloodPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // Packets that fail sane() are not forwarded, but they are still marked handled.
        if (packet.sane())
            ctx.get().enqueueWork(() -> BloodHooks.client().onSwing(packet));
        ctx.get().setPacketHandled(true);
    }
}
