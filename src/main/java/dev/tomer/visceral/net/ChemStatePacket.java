/*
 * Sends an entity's or corpse's chem state from server to client: id, corpse flag, liquid, ticks
 * and standing flag, which the client hooks receive on the main thread.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/** Server → client: the chem state of an entity or corpse — liquid, ticks and
 * whether it is standing. */
public record ChemStatePacket(int id, boolean corpse, int liquid, int ticks, boolean standing) {

	/**
	 * Ints go as VarInts and booleans as single bytes, in the order decode reads them.
	 */
	public static void encode(ChemStatePacket p, FriendlyByteBuf buf) {
		buf.writeVarInt(p.id);
		buf.writeBoolean(p.corpse);
		buf.writeVarInt(p.liquid);
		buf.writeVarInt(p.ticks);
		buf.writeBoolean(p.standing);
	}

	public static ChemStatePacket decode(FriendlyByteBuf buf) {
		return new ChemStatePacket(buf.readVarInt(), buf.readBoolean(), buf.readVarInt(),
				buf.readVarInt(), buf.readBoolean());
	}

	public static void handle(ChemStatePacket packet, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> VisceralHooks.client().onChemState(packet));
		ctx.get().setPacketHandled(true);
	}
}
