/*
 * Asks the server, from a client, to clear blood for the sending player; only the sender is used
 * to do the clearing.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.blood.BloodClear;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Client → server: clear blood for the sending player. */
public record ClearBloodPacket(byte flags) {

	public static void encode(ClearBloodPacket p, FriendlyByteBuf buf) {
		buf.writeByte(p.flags);
	}

	public static ClearBloodPacket decode(FriendlyByteBuf buf) {
		return new ClearBloodPacket(buf.readByte());
	}

	public static void handle(ClearBloodPacket p, Supplier<NetworkEvent.Context> ctx) {
		// The sender is read on arrival; work from a packet without a server player is skipped.
		ServerPlayer sender = ctx.get().getSender();
		ctx.get().enqueueWork(() -> {
			if (sender != null) {
				// BloodClear.byPlayer runs inside LogOnce.guard under the label "clearing blood".
				LogOnce.guard("clearing blood", () -> BloodClear.byPlayer(sender));
			}
		});
		ctx.get().setPacketHandled(true);
	}
}
