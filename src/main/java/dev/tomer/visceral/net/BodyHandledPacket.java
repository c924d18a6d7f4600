/*
 * Tells the server that a client has dealt with a body and what, if anything, now stands for it.
 * The server passes this to SharedBodies on its main thread.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.platform.net.NetworkEvent;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * To the server, a body has been dealt with on the client.
 *
 * @param id        the body.
 * @param remainsId what stands for it now, or {@link #GONE}.
 */
public record BodyHandledPacket(int id, int remainsId){

	/**
	 * Nothing stands for the body.
	 */
	public static final int GONE = -2;

	public static BodyHandledPacket gone(final int id){
		return new BodyHandledPacket(id, GONE);
	}

	public static void encode(final BodyHandledPacket p, final FriendlyByteBuf b){
		b.writeVarInt(p.id);
		// The id is shifted up by one on the wire and down by one in decode, so -1 travels as 0
		// and a remainsId of 5 is written as 6.
		b.writeVarInt(p.remainsId + 1);
	}

	public static BodyHandledPacket decode(final FriendlyByteBuf b){
		return new BodyHandledPacket(b.readVarInt(), b.readVarInt() - 1);
	}

	public static void handle(final BodyHandledPacket packet,
			final Supplier<NetworkEvent.Context> ctx){
		final ServerPlayer sender = ctx.get().getSender();
		ctx.get().enqueueWork(() -> {
			// A packet with no sending player is ignored.
			if(sender != null)
				SharedBodies.handled(sender, packet.id(), packet.remainsId());
		});
		ctx.get().setPacketHandled(true);
	}
}
