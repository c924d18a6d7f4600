/*
 * Reports from client to server that a corpse landed, giving its id and the speed, and passes both
 * to FlashFreeze for the sending player.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.chem.FlashFreeze;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Client → server: a corpse landed at the given speed. */
public record ChemLandingPacket(int deadId, float speed) {

	public static void encode(ChemLandingPacket p, FriendlyByteBuf buf) {
		buf.writeVarInt(p.deadId);
		buf.writeFloat(p.speed);
	}

	public static ChemLandingPacket decode(FriendlyByteBuf buf) {
		return new ChemLandingPacket(buf.readVarInt(), buf.readFloat());
	}

	public static void handle(ChemLandingPacket packet, Supplier<NetworkEvent.Context> ctx) {
		// The sender is fetched before queueing; when it is null, nothing is done.
		ServerPlayer sender = ctx.get().getSender();
		ctx.get().enqueueWork(() -> {
			if (sender != null) {
				// deadId and speed are passed on exactly as decoded.
				FlashFreeze.corpseLanded(sender, packet.deadId, packet.speed);
			}
		});
		ctx.get().setPacketHandled(true);
	}
}
