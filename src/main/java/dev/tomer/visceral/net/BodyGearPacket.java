/*
 * Sends a body's gear to clients, one item stack for each equipment slot, and hands it to the
 * client hooks on the main thread.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.Stacks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * A body's gear, sent to the clients.
 *
 * @param bagId the body.
 * @param gear  its gear, one stack per equipment slot.
 */
public record BodyGearPacket(int bagId, ItemStack[] gear){

	public static void encode(final BodyGearPacket p, final FriendlyByteBuf b){
		b.writeVarInt(p.bagId);
		// Exactly one stack is written per EquipmentSlot value, so decode can read a fixed count.
		// A shorter gear array is padded with empty stacks and a longer one is cut.
		for(int i = 0; i < EquipmentSlot.values().length; i++)
			Stacks.write(b, i < p.gear.length ? p.gear[i] : ItemStack.EMPTY);
	}

	public static BodyGearPacket decode(final FriendlyByteBuf b){
		final int id = b.readVarInt();
		// Both sides must have the same number of equipment slots, or the stream falls out of
		// line.
		final ItemStack[] gear = new ItemStack[EquipmentSlot.values().length];
		for(int i = 0; i < gear.length; i++)
			gear[i] = Stacks.read(b);
		return new BodyGearPacket(id, gear);
	}

	public static void handle(final BodyGearPacket packet,
			final Supplier<NetworkEvent.Context> ctx){
		ctx.get().enqueueWork(() -> VisceralHooks.client().onBodyGear(packet));
		ctx.get().setPacketHandled(true);
	}
}
