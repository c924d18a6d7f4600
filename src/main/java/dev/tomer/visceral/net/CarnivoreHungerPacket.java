/*
 * Sends the carnivore's reserve and sated value from server to client, where CarnivoreHunger.told
 * receives them on the main thread.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.chem.CarnivoreHunger;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * The carnivore's hunger, server to client: the reserve, and how sated.
 *
 * @param reserve the reserve.
 * @param sated   how sated.
 */
public record CarnivoreHungerPacket(float reserve, int sated){

	public static void encode(final CarnivoreHungerPacket p, final FriendlyByteBuf b){
		b.writeFloat(p.reserve);
		// sated goes as a varint, so small non-negative values take one byte, while reserve stays
		// a full float.
		b.writeVarInt(p.sated);
	}

	public static CarnivoreHungerPacket decode(final FriendlyByteBuf b){
		return new CarnivoreHungerPacket(b.readFloat(), b.readVarInt());
	}

	public static void handle(final CarnivoreHungerPacket p,
			final Supplier<NetworkEvent.Context> ctx){
		ctx.get().enqueueWork(() -> CarnivoreHunger.told(p.reserve, p.sated));
		ctx.get().setPacketHandled(true);
	}
}
