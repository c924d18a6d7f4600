/*
 * Sends a body's status to the client: per-part levels, the lost and bleeding values, and a
 * healing flag. The client hands it to the client hooks on the main thread.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A body's status, sent to the client.
 *
 * @param levels   the level of each part.
 * @param lost     lost parts.
 * @param bleeding bleeding parts.
 * @param healing  whether it is healing.
 */
public record BodyStatusPacket(byte[] levels, int lost, int bleeding, boolean healing){

	/** Most part levels sent. */
	static final int MOST_PARTS = 16;

	public static void encode(final BodyStatusPacket p, final FriendlyByteBuf b){
		// Levels beyond MOST_PARTS are cut before writing, so the array sent never exceeds the
		// length decode accepts.
		b.writeByteArray(p.levels.length <= MOST_PARTS ? p.levels
				: Arrays.copyOf(p.levels, MOST_PARTS));
		b.writeVarInt(p.lost);
		b.writeVarInt(p.bleeding);
		b.writeBoolean(p.healing);
	}

	public static BodyStatusPacket decode(final FriendlyByteBuf b){
		// readByteArray refuses a length over MOST_PARTS, so a longer array on the wire fails to
		// decode.
		return new BodyStatusPacket(b.readByteArray(MOST_PARTS), b.readVarInt(),
				b.readVarInt(), b.readBoolean());
	}

	public static void handle(final BodyStatusPacket packet,
			final Supplier<NetworkEvent.Context> ctx){
		ctx.get().enqueueWork(() -> VisceralHooks.client().onBodyStatus(packet));
		ctx.get().setPacketHandled(true);
	}
}
