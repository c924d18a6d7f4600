/*
 * encode checks the JSON against both a character cap and a UTF-8 byte budget, then writes it as a
 * length-limited string. decode reads it back with the same cap. handle queues
 * AdjustmentStore.setFromServer through the context and marks the packet handled.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.adapt.AdjustmentStore;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * The mobs and weapons settings sent as one JSON blob rather than typed fields.
 */
public record AdjustmentSyncPacket(String json) {

    /**
     * This is 1,048,576, used as the limit for both writeUtf and readUtf, so the two sides agree
     * on the longest string.
     */
    private static final int MAX = 1 << 20;

    /**
     * Limit on the encoded UTF-8 bytes: characters outside Latin take several bytes each, so a
     * string within MAX characters can still be too large. Kept below MAX to leave some room.
     */
    static final int BUDGET = 1_000_000;

    /** Too big, it sends an empty object instead. */
    public static void encode(AdjustmentSyncPacket p, FriendlyByteBuf buf) {
        // The length check runs first so a huge string is never encoded to bytes. For example,
        // 400,000 characters that each take three bytes pass MAX but come to 1,200,000 bytes,
        // which fails BUDGET.
        boolean fits = p.json.length() <= MAX
                && p.json.getBytes(StandardCharsets.UTF_8).length <= BUDGET;
        if (!fits)
            Visceral.LOGGER.warn("Visceral: Mobs and weapons settings too large to send to players ({} characters)",
                    p.json.length());
        // Sending "{}" keeps the packet well formed, so receivers get an empty settings object
        // instead of a failed write.
        buf.writeUtf(fits ? p.json : "{}", MAX);
    }
    public static AdjustmentSyncPacket decode(FriendlyByteBuf buf) { return new AdjustmentSyncPacket(buf.readUtf(MAX)); }

    public static void handle(AdjustmentSyncPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // The store is updated only inside the queued work, not in the handler itself.
        ctx.get().enqueueWork(() -> AdjustmentStore.setFromServer(packet.json));
        ctx.get().setPacketHandled(true);
    }
}
