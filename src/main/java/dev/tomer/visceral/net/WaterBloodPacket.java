/*
 * Sends a batch of bloody water cells from server to clients as three parallel arrays: key,
 * strength and colour per cell. The compact constructor trims them to one length of at most MAX.
 * encode writes that many cells, decode rebuilds them, and handle passes the result to the blood
 * client hooks.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.blood.BloodHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Bloody water cells — server to clients. {@code strength} is scaled 0..255, {@code colour}
 * is 0xRRGGBB. At most {@link #MAX} cells ride one packet.
 *
 * @param keys      cell keys
 * @param strengths 0..255
 * @param colours   0xRRGGBB
 */
public record WaterBloodPacket(long[] keys, int[] strengths, int[] colours) {

    public static final int MAX = 256;

    public WaterBloodPacket {
        int n = Math.min(MAX, Math.min(keys.length, Math.min(strengths.length, colours.length)));
        // Copies are made only when trimming is needed; equal lengths within MAX keep the arrays
        // passed in.
        if (n != keys.length || n != strengths.length || n != colours.length) {
            keys = Arrays.copyOf(keys, n);
            strengths = Arrays.copyOf(strengths, n);
            colours = Arrays.copyOf(colours, n);
        }
    }

    public static void encode(WaterBloodPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.keys.length);
        for (int i = 0; i < p.keys.length; i++) {
            buf.writeLong(p.keys[i]);
            // Strength is clamped before going out as one byte, so 300 is sent as 255 and -5 as 0;
            // decode reads it unsigned.
            buf.writeByte(Math.max(0, Math.min(255, p.strengths[i])));
            buf.writeMedium(p.colours[i] & 0xFFFFFF);
        }
    }

    public static WaterBloodPacket decode(FriendlyByteBuf buf) {
        // A received count above MAX is cut to MAX, which bounds the arrays allocated here.
        int n = Math.min(MAX, buf.readVarInt());
        long[] keys = new long[n];
        int[] strengths = new int[n];
        int[] colours = new int[n];
        for (int i = 0; i < n; i++) {
            keys[i] = buf.readLong();
            strengths[i] = buf.readUnsignedByte();
            colours[i] = buf.readUnsignedMedium();
        }
        return new WaterBloodPacket(keys, strengths, colours);
    }

    public static void handle(WaterBloodPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> BloodHooks.client().onWater(packet));
        ctx.get().setPacketHandled(true);
    }
}
