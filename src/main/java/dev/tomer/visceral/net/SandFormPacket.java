/*
 * Lets a client ask the server to toggle its own Bio-Sand form. The packet has no fields, so only
 * who sent it matters.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.chem.SandForm;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client → server: toggle Bio-Sand form for the sender. Rate-gated by
 * {@link NetGuard} before the toggle.
 */
public record SandFormPacket() {
    public static void encode(SandFormPacket packet, FriendlyByteBuf buf) {
        // a single placeholder byte — the receiver acts on the sender
        buf.writeByte(0);
    }

    public static SandFormPacket decode(FriendlyByteBuf buf) {
        // The placeholder byte must be read so that the buffer is consumed exactly as encode
        // filled it.
        buf.readByte();
        return new SandFormPacket();
    }

    public static void handle(SandFormPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().enqueueWork(() -> { if (sender != null) serve(sender); });
        ctx.get().setPacketHandled(true);
    }

    /** Server-side entry: the NetGuard gate, then the toggle. */
    public static boolean serve(ServerPlayer sender) {
        // Because && short-circuits, a gated request never reaches SandForm.toggle and returns
        // false.
        return NetGuard.allow(sender, NetGuard.Kind.SAND_FORM)
                && SandForm.toggle(sender);
    }
}
