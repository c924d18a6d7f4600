/*
 * Sends a blunt blow to the client: the struck entity's id, the head kind and the weight. The
 * client passes it to the client hooks on the main thread.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.hit.BluntMath;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A blunt blow, sent to the client and handed to the client hooks.
 */
public record BluntPacket(int entityId, BluntMath.Head head, float weight) {
	/**
	 * Lets callers pass a double weight, which is narrowed to the float that is sent.
	 */
	public BluntPacket(final int entityId, final BluntMath.Head head, final double weight) {
		this(entityId, head, (float) weight);
	}

	public static void encode(final BluntPacket p, final FriendlyByteBuf b) {
		b.writeVarInt(p.entityId);
		// The head goes as its ordinal in one byte, and decode turns it back with Head.byId, so
		// the two must agree on numbering.
		b.writeByte(p.head.ordinal());
		b.writeFloat(p.weight);
	}

	public static BluntPacket decode(final FriendlyByteBuf b) {
		return new BluntPacket(b.readVarInt(), BluntMath.Head.byId(b.readByte()), b.readFloat());
	}

	public static void handle(final BluntPacket packet,
			final Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> VisceralHooks.client().onBluntBlow(packet));
		ctx.get().setPacketHandled(true);
	}
}
