/*
 * The client encodes the item id, the slot and region indexes as single bytes, and up to
 * twenty-four longs of coverage bits. The server decodes them, then in queued work drops anything
 * that has no player sender, is out of range, has the wrong length or names an unregistered item.
 * Anything left is rate-limited by NetGuard before ArmourCoverage.offer receives the shape with
 * the sender's UUID, trust and the current player count.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.armour.ArmourCoverage;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * A coverage shape a player measured on their client, offered to the server. How much its word
 * counts is the server's call: the sender's trust and the player count go along with it. Bits as
 * longs, at most twenty-four of them.
 */
public record ArmourCoveragePacket(ResourceLocation item, int slot, int region, long[] bits) {

    public static void encode(ArmourCoveragePacket p, FriendlyByteBuf buf) {
        buf.writeResourceLocation(p.item);
        buf.writeByte(p.slot);
        buf.writeByte(p.region);
        // Longer arrays are cut to their first 24 longs. Shorter arrays are sent as they are and
        // are later refused by the server's exact-length check; for example, 30 longs are sent as
        // 24, while 20 are rejected.
        buf.writeLongArray(p.bits.length <= 24 ? p.bits : Arrays.copyOf(p.bits, 24));
    }

    public static ArmourCoveragePacket decode(FriendlyByteBuf buf) {
        // readByte is signed, so a wire value of 200 arrives as -56 and is caught by the negative
        // checks in handle. The 24 passed to readLongArray bounds the array decode will accept.
        return new ArmourCoveragePacket(buf.readResourceLocation(), buf.readByte(), buf.readByte(),
                buf.readLongArray(null, 24));
    }

    /** Only a player may send this; slot, region and length are bounded and the item must be registered here. */
    public static void handle(ArmourCoveragePacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            EquipmentSlot[] slots = EquipmentSlot.values();
            // A null sender means the packet did not come from a player, so it is ignored.
            if (ctx.get().getSender() == null) return;
            // Each check guards a lookup below: slot and region index the values arrays, bits must
            // be exactly 24 longs, and the item must exist in the item registry.
            if (p.slot < 0 || p.slot >= slots.length
                    || p.region < 0 || p.region >= BodyRegion.values().length
                    || p.bits.length != 24
                    || !BuiltInRegistries.ITEM.containsKey(p.item)) return;
            // After the cheap rejections: how often a player may push these at the server.
            ServerPlayer sender = ctx.get().getSender();
            // A packet that NetGuard refuses is dropped without any reply.
            if (!NetGuard.allow(sender, NetGuard.Kind.ARMOUR_COVERAGE)) return;
            ArmourCoverage.offer(p.item, slots[p.slot], BodyRegion.values()[p.region], p.bits,
                    sender.getUUID(), NetGuard.trusted(sender),
                    sender.server.getPlayerCount());
        });
        ctx.get().setPacketHandled(true);
    }
}
