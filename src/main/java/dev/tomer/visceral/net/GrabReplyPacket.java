/*
 * Carries a grab reply from server to client: encode writes the entity id as a VarInt followed by
 * the two flags, decode reads them back in the same order, and handle queues the reply to the
 * client hook.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server → client: the grabbed creature's answer to a grab — whether the grab was
 * accepted, and whether it let go.
 */
public record GrabReplyPacket(int entityId, boolean accepted, boolean letGo) {
    public static void encode(GrabReplyPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.entityId);
        buf.writeBoolean(p.accepted);
        buf.writeBoolean(p.letGo);
    }

    public static GrabReplyPacket decode(FriendlyByteBuf buf) {
        return new GrabReplyPacket(buf.readVarInt(), buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(GrabReplyPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // The whole record goes to the client hook, and the packet is marked handled whatever that
        // hook later does.
        ctx.get().enqueueWork(() -> VisceralHooks.client().onGrabReply(packet));
        ctx.get().setPacketHandled(true);
    }
}
