/*
 * Tells the client, from the server, which liquid a corpse is in, as two VarInts passed to the
 * client hooks.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/** Server → client: the liquid a corpse is in. */
public record CorpseChemPacket(int deadId, int liquid) {

	public static void encode(CorpseChemPacket p, FriendlyByteBuf buf) {
		// Both fields are VarInts, read back in the same order.
		buf.writeVarInt(p.deadId);
		buf.writeVarInt(p.liquid);
	}

	public static CorpseChemPacket decode(FriendlyByteBuf buf) {
		return new CorpseChemPacket(buf.readVarInt(), buf.readVarInt());
	}

	public static void handle(CorpseChemPacket packet, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> VisceralHooks.client().onCorpseChem(packet));
		ctx.get().setPacketHandled(true);
	}
}
