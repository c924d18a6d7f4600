/*
 * Syncs an entity's tie state from server to clients as flags, a holder id and three bytes, two of
 * which are wear shares read back as floats. The three-argument constructor sets those bytes to
 * zero. encode and decode keep one field order, and handle hands the record to the client hooks
 * through enqueueWork.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Tie state sync — server to clients. {@code *Worn} is a share scaled to 0..255
 * (see {@link #handsShare()} and {@link #legsShare()}).
 */
public record TieSyncPacket(int entityId, byte flags, int holderId,
                            byte handsWorn, byte legsWorn, byte tying) {
    /** Nothing worn, not tying. */
    public TieSyncPacket(int entityId, byte flags, int holderId) {
        this(entityId, flags, holderId, (byte) 0, (byte) 0, (byte) 0);
    }

    public static void encode(TieSyncPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.entityId);
        buf.writeByte(p.flags);
        buf.writeVarInt(p.holderId);
        buf.writeByte(p.handsWorn);
        buf.writeByte(p.legsWorn);
        buf.writeByte(p.tying);
    }

    public static TieSyncPacket decode(FriendlyByteBuf buf) {
        return new TieSyncPacket(buf.readVarInt(), buf.readByte(), buf.readVarInt(),
                buf.readByte(), buf.readByte(), buf.readByte());
    }

    /**
     * Java bytes are signed, so the mask maps them to 0..255 first: a stored (byte) 200 reads as
     * -56 but yields 200 / 255, about 0.78.
     */
    public float handsShare() { return (handsWorn & 0xFF) / 255f; }
    public float legsShare() { return (legsWorn & 0xFF) / 255f; }

    public static void handle(TieSyncPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onTieSync(p));
        ctx.get().setPacketHandled(true);
    }
}
