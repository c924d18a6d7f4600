/*
 * Sends a batch of up to MAX blood drops from server to client as four parallel arrays, one index
 * per drop. The compact constructor trims the arrays to a common length, so encode can index all
 * four by positions.length. encode clamps each value into its wire field, and decode applies
 * matching limits plus an age cap. The decoded batch then goes to the blood client hooks as queued
 * work.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.blood.BloodHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server to client: a batch of machine blood drops, each as packed position + amount + colour + age.
 */
public record MachineBloodPacket(long[] positions, int[] amounts, int[] colours, int[] ages) {

    /** Most drops one packet can carry. */
    public static final int MAX = 128;

    /** Trims all arrays to the shortest one's length, capped at {@link #MAX}, so they stay in step. */
    public MachineBloodPacket {
        // Example: 200 positions and 150 of each other array give n = min(128, 150) = 128, so all
        // four are cut to 128.
        int n = Math.min(MAX, Math.min(positions.length, Math.min(amounts.length,
                Math.min(colours.length, ages.length))));
        // Arrays already equal in length and within MAX are kept as passed, without copying.
        if (n != positions.length || n != amounts.length || n != colours.length || n != ages.length) {
            positions = Arrays.copyOf(positions, n);
            amounts = Arrays.copyOf(amounts, n);
            colours = Arrays.copyOf(colours, n);
            ages = Arrays.copyOf(ages, n);
        }
    }

    /**
     * The amount is clamped to a byte's range before it is written.
     */
    public static void encode(MachineBloodPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.positions.length);
        for (int i = 0; i < p.positions.length; i++) {
            buf.writeLong(p.positions[i]);
            // Clamped to 0..255 so writeByte keeps the exact value; 300 is sent as 255 and -5 as
            // 0.
            buf.writeByte(Math.max(0, Math.min(255, p.amounts[i])));
            // Only the low 24 bits of the colour are sent.
            buf.writeMedium(p.colours[i] & 0x00FFFFFF);
            buf.writeVarInt(Math.max(0, p.ages[i])); // never negative
        }
    }

    /**
     * Must mirror {@link #encode} field order.
     */
    public static MachineBloodPacket decode(FriendlyByteBuf buf) {
        // The count is capped before it sizes the four arrays.
        int n = Math.min(MAX, buf.readVarInt());
        long[] positions = new long[n];
        int[] amounts = new int[n];
        int[] colours = new int[n];
        int[] ages = new int[n];
        for (int i = 0; i < n; i++) {
            positions[i] = buf.readLong();
            // readUnsignedByte returns 0..255, matching the clamp in encode.
            amounts[i] = buf.readUnsignedByte();
            colours[i] = buf.readUnsignedMedium();
            // cap the age at 240000 ticks
            ages[i] = Math.min(240000, buf.readVarInt());
        }
        // The arrays here already share length n, so the constructor does not copy them.
        return new MachineBloodPacket(positions, amounts, colours, ages);
    }

    public static void handle(MachineBloodPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> BloodHooks.client().onMachine(packet));
        ctx.get().setPacketHandled(true);
    }
}
