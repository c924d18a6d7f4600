/*
 * Tells clients that a body was touched and how many ticks ago, both as varints, and hands it to
 * the client hooks on the main thread.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A body has been touched, sent to the clients.
 *
 * @param id       the body.
 * @param ticksAgo how many ticks ago.
 */
public record BodyTouchedPacket(int id, int ticksAgo){

	public static void encode(final BodyTouchedPacket p, final FriendlyByteBuf b){
		b.writeVarInt(p.id);
		// A negative tick count still encodes, but it takes five bytes as a varint.
		b.writeVarInt(p.ticksAgo);
	}

	public static BodyTouchedPacket decode(final FriendlyByteBuf b){
		return new BodyTouchedPacket(b.readVarInt(), b.readVarInt());
	}

	public static void handle(final BodyTouchedPacket packet,
			final Supplier<NetworkEvent.Context> ctx){
		ctx.get().enqueueWork(() -> VisceralHooks.client().onBodyTouched(packet));
		ctx.get().setPacketHandled(true);
	}
}
