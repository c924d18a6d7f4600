/*
 * Sends how much of a body has been carved as a fixed four-byte array of three shares and then
 * flags. The client hands it to the client hooks on the main thread.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * How much has been carved from a body: three shares and a flags byte.
 *
 * @param id     the body.
 * @param carved three shares (0-255 each), then the flags.
 */
public record CarcassPacket(int id, byte[] carved){

	/**
	 * Three shares, and the flags.
	 */
	public static final int SIZE = 4;

	public CarcassPacket{
		// Normalizes carved to exactly SIZE bytes. Null becomes all zeros, a shorter array is
		// padded with zeros, a longer one is cut, and an array already SIZE long is kept as given.
		if(carved == null || carved.length != SIZE){
			final byte[] fixed = new byte[SIZE];
			if(carved != null)
				System.arraycopy(carved, 0, fixed, 0, Math.min(SIZE, carved.length));
			carved = fixed;
		}
	}

	/**
	 * One share, 0-1.
	 * 
	 * @param part which share, 0 to 2.
	 * @return the share, or 0 for any other index.
	 */
	public float share(final int part){
		// The byte is read unsigned, so 255 gives 1.0 and 128 gives about 0.502. Index 3 is the
		// flags byte, so it returns 0 like any other out-of-range index.
		return part < 0 || part >= SIZE - 1 ? 0f : (carved[part] & 0xff) / 255f;
	}

	public int flags(){
		return carved[SIZE - 1] & 0xff;
	}

	public static void encode(final CarcassPacket p, final FriendlyByteBuf b){
		b.writeVarInt(p.id);
		// No length prefix is written, and decode reads exactly SIZE bytes back.
		b.writeBytes(p.carved);
	}

	public static CarcassPacket decode(final FriendlyByteBuf b){
		final int id = b.readVarInt();
		final byte[] carved = new byte[SIZE];
		b.readBytes(carved);
		return new CarcassPacket(id, carved);
	}

	public static void handle(final CarcassPacket packet,
			final Supplier<NetworkEvent.Context> ctx){
		ctx.get().enqueueWork(() -> VisceralHooks.client().onCarcass(packet));
		ctx.get().setPacketHandled(true);
	}
}
