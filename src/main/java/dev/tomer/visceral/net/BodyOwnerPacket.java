/*
 * Tells clients which entity holds a body, in which epoch, along with a byte of flag bits. The
 * client passes it to the client hooks on the main thread.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Who owns a body, sent to the clients.
 *
 * @param bodyId  the body.
 * @param epoch   which life of it this is.
 * @param ownerId who holds it, or -1.
 * @param flags   the flag bits below.
 */
public record BodyOwnerPacket(int bodyId, int epoch, int ownerId, byte flags){

	/**
	 * Flag bit: live.
	 */
	public static final byte LIVE = 1;
	/**
	 * Flag bit: held.
	 */
	public static final byte HELD = 2;
	/**
	 * Flag bit: living.
	 */
	public static final byte LIVING = 4;
	/**
	 * Flag bit: refused.
	 */
	public static final byte REFUSED = 8;

	public boolean live(){
		// Each accessor tests one bit, so flags of 3 read as both live and held. LIVING and
		// REFUSED have no accessor here.
		return (flags & LIVE) != 0;
	}

	public boolean held(){
		return (flags & HELD) != 0;
	}

	public static void encode(final BodyOwnerPacket p, final FriendlyByteBuf b){
		b.writeVarInt(p.bodyId);
		b.writeVarInt(p.epoch);
		// The owner is shifted up by one, so an owner of -1, meaning no holder, is written as 0.
		// decode subtracts the one back.
		b.writeVarInt(p.ownerId + 1);
		b.writeByte(p.flags);
	}

	public static BodyOwnerPacket decode(final FriendlyByteBuf b){
		return new BodyOwnerPacket(b.readVarInt(), b.readVarInt(), b.readVarInt() - 1, b.readByte());
	}

	public static void handle(final BodyOwnerPacket packet,
			final Supplier<NetworkEvent.Context> ctx){
		ctx.get().enqueueWork(() -> VisceralHooks.client().onBodyOwner(packet));
		ctx.get().setPacketHandled(true);
	}
}
