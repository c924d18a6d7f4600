/*
 * Carries a client's syringe injection into a dead body: the body's entity id, where its main body
 * lies and whether the syringe is held in the off hand. handle drops the request when there is no
 * sending player, and otherwise hands it to SyringeItem.injectCorpse in queued work, which checks
 * the syringe, the reach and the body.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.item.SyringeItem;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

/** Client → server: inject the held syringe into the body {@code deadId}. */
public record InjectCorpsePacket(int deadId, double x, double y, double z, boolean offHand) {

    public static void encode(InjectCorpsePacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.deadId);
        buf.writeDouble(p.x);
        buf.writeDouble(p.y);
        buf.writeDouble(p.z);
        buf.writeBoolean(p.offHand);
    }

    public static InjectCorpsePacket decode(FriendlyByteBuf buf) {
        return new InjectCorpsePacket(buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readBoolean());
    }

    public static void handle(InjectCorpsePacket packet, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (sender == null) return;
            SyringeItem.injectCorpse(sender, packet.offHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND,
                    packet.deadId, new Vec3(packet.x, packet.y, packet.z));
        });
        ctx.get().setPacketHandled(true);
    }
}
