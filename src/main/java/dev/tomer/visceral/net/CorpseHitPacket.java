/*
 * Sends a hit on a corpse from client to server: the corpse id, a carve entry and a cut byte.
 * handle passes all three, along with the sending player, to SharedBodies on the main thread.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.platform.net.NetworkEvent;
import dev.tomer.visceral.sync.CarveEntry;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Client → server: a hit on a corpse, with an extra {@link #cut} byte that
 * defaults to 0. */
public record CorpseHitPacket(int deadId, CarveEntry entry, byte cut) {

	/**
	 * This two-argument form sets cut to 0.
	 */
	public CorpseHitPacket(int deadId, CarveEntry entry) {
		this(deadId, entry, (byte) 0);
	}

	public static void encode(CorpseHitPacket p, FriendlyByteBuf buf) {
		buf.writeVarInt(p.deadId);
		p.entry.write(buf);
		buf.writeByte(p.cut);
	}

	public static CorpseHitPacket decode(FriendlyByteBuf buf) {
		// The cut byte is read last, after the entry's own encoding, matching encode.
		return new CorpseHitPacket(buf.readVarInt(), CarveEntry.read(buf), buf.readByte());
	}

	/** Hands the hit to SharedBodies on the server thread. */
	public static void handle(CorpseHitPacket packet, Supplier<NetworkEvent.Context> ctx) {
		// The sender is captured on arrival; if it is null, the hit is dropped.
		ServerPlayer sender = ctx.get().getSender();
		ctx.get().enqueueWork(() -> {
			if (sender != null) {
				SharedBodies.acceptHit(sender, packet.deadId(),
						packet.entry(), packet.cut());
			}
		});
		ctx.get().setPacketHandled(true);
	}
}
