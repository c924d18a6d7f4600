/*
 * Sends one entity's skin blood splats, five ints each, with an empty array meaning wash. The
 * compact constructor trims the array to whole splats and to MOST, encode writes the count as one
 * byte, and decode caps both the count and each fifth int before rebuilding through that
 * constructor.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.blood.BloodHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Skin blood splats for one entity's body, painted by the client.
 * <p>
 * Each splat is packed as 5 ints; the fifth is sent as a non-negative varint, the rest as plain ints.
 * A clean packet ({@code splats} empty) is the "wash" signal.
 *
 * @param entity  which entity's body this is for
 * @param splats  packed splats, {@code 5 * count} ints
 */
public record SkinBloodPacket(int entity, int[] splats) {

    // most splats in one packet
    static final int MOST = 40;

    /** Clamps the array to a whole number of splats, at most {@link #MOST}. */
    public SkinBloodPacket {
        if (splats == null) splats = new int[0];
        // For example, 47 ints make 9 whole splats and keep 45 ints; 250 ints make 50 splats,
        // which the cap cuts to 40 and 200 ints.
        int n = Math.min(MOST, splats.length / 5) * 5;
        if (n != splats.length) splats = Arrays.copyOf(splats, n);
    }

    public boolean clean() {
        return splats.length == 0;
    }

    public static void encode(SkinBloodPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.entity);
        int n = p.splats.length / 5;
        // The constructor caps the count at 40, so it fits in one byte.
        buf.writeByte(n);
        for (int i = 0; i < n * 5; i++) {
            // the fifth int of each splat goes as a varint, never negative
            if (i % 5 == 4) {
                // A negative fifth int is sent as 0, since a varint here is never negative.
                buf.writeVarInt(Math.max(0, p.splats[i]));
            } else {
                buf.writeInt(p.splats[i]);
            }
        }
    }

    public static SkinBloodPacket decode(FriendlyByteBuf buf) {
        int entity = buf.readVarInt();
        int n = Math.min(MOST, buf.readUnsignedByte());
        int[] splats = new int[n * 5];
        for (int i = 0; i < splats.length; i++) {
            // A claimed count above 40 is cut to 40, and each fifth int is capped at 240000.
            splats[i] = i % 5 == 4 ? Math.min(240_000, buf.readVarInt()) : buf.readInt();
        }
        return new SkinBloodPacket(entity, splats);
    }

    public static void handle(SkinBloodPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // No side check is made, and every packet goes to BloodHooks' client side.
        ctx.get().enqueueWork(() -> BloodHooks.client().onSkin(packet));
        ctx.get().setPacketHandled(true);
    }
}
