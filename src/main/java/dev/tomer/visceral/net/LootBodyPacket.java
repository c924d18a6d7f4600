/*
 * Carries a client's word about a body's loot bag: the bag's entity id, where the body lies, and
 * whether to open the bag or only to move it to where the body came to rest. handle drops the
 * request when there is no sending player, and otherwise hands it to Loot.onBody in queued work,
 * which checks the bag, the reach and the point.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.loot.Loot;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Client → server: open the bag {@code bagId}, or move it to the body's resting place. */
public record LootBodyPacket(int bagId, double x, double y, double z, boolean open) {

    public static void encode(LootBodyPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.bagId);
        buf.writeDouble(p.x);
        buf.writeDouble(p.y);
        buf.writeDouble(p.z);
        buf.writeBoolean(p.open);
    }

    public static LootBodyPacket decode(FriendlyByteBuf buf) {
        return new LootBodyPacket(buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readBoolean());
    }

    public static void handle(LootBodyPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (sender == null) return;
            Loot.onBody(sender, packet.bagId, new Vec3(packet.x, packet.y, packet.z), packet.open);
        });
        ctx.get().setPacketHandled(true);
    }
}
