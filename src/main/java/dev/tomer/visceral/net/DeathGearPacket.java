/*
 * Sends an entity id and one item stack per equipment slot to the client hook, which receives them
 * on the main thread.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.Stacks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public record DeathGearPacket(int entityId, ItemStack[] gear) {

    public static void encode(DeathGearPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.entityId);
        // Exactly one stack is written per EquipmentSlot value. A shorter array is padded with
        // ItemStack.EMPTY and a longer one is cut off, so decode can read a fixed count without a
        // length prefix.
        for (int i = 0; i < EquipmentSlot.values().length; i++) {
            Stacks.write(buf, i < p.gear.length ? p.gear[i] : ItemStack.EMPTY);
        }
    }

    public static DeathGearPacket decode(FriendlyByteBuf buf) {
        int id = buf.readVarInt();
        // The decoded array always has one entry per slot, whatever the length of the array that
        // was sent.
        ItemStack[] gear = new ItemStack[EquipmentSlot.values().length];
        for (int i = 0; i < gear.length; i++) {
            gear[i] = Stacks.read(buf);
        }
        return new DeathGearPacket(id, gear);
    }

    public static void handle(DeathGearPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onDeathGear(packet));
        ctx.get().setPacketHandled(true);
    }
}
