/*
 * Sends one carve entry for a corpse id from server to client: a VarInt id followed by the entry's
 * own encoding, handed to the client hooks on the main thread.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;
import dev.tomer.visceral.sync.CarveEntry;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/** Server → client: a cut on the corpse with this id. */
public record CarvePacket(int deadId, CarveEntry entry) {

	public static void encode(CarvePacket p, FriendlyByteBuf buf) {
		buf.writeVarInt(p.deadId);
		p.entry.write(buf);
	}

	public static CarvePacket decode(FriendlyByteBuf buf) {
		// Arguments are evaluated left to right, so the id is read before the entry, as encode
		// wrote them.
		return new CarvePacket(buf.readVarInt(), CarveEntry.read(buf));
	}

	public static void handle(CarvePacket packet, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> VisceralHooks.client().onCarve(packet));
		ctx.get().setPacketHandled(true);
	}
}
