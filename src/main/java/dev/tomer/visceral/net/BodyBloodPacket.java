/*
 * Carries up to MAX pieces of blood leaving a body to clients, as flat arrays in which positions
 * and speeds take three slots per piece. The constructor trims every array to one shared piece
 * count, so encode can loop on count() alone. decode rebuilds the arrays, and handle drops the
 * packet unless sane() accepts it.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.blood.BloodHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Blood coming off a body, sent to the clients.
 *
 * @param body    the body.
 * @param at      where each piece was, three each.
 * @param flying  the speed each piece left at, three each.
 * @param sizes   the size of each.
 * @param colours and the shade of each.
 */
public record BodyBloodPacket(int body, double[] at, float[] flying, float[] sizes, int[] colours) {
	/**
	 * Most pieces one packet carries.
	 */
	public static final int MAX = 32;

	public BodyBloodPacket{
		// The piece count is the least that all the arrays support. For example, at of length 10
		// gives 3, flying of 12 gives 4, sizes of 5 gives 5 and colours of 4 gives 4, so n is 3
		// and every array is cut to match.
		final int n = Math.min(MAX, Math.min(sizes.length, Math.min(colours.length,
				Math.min(at.length / 3, flying.length / 3))));
		at = Arrays.copyOf(at, n * 3);
		flying = Arrays.copyOf(flying, n * 3);
		sizes = Arrays.copyOf(sizes, n);
		colours = Arrays.copyOf(colours, n);
	}

	public int count(){
		return sizes.length;
	}

	public static void encode(final BodyBloodPacket p, final FriendlyByteBuf b){
		b.writeVarInt(p.body);
		// One byte is enough because the constructor keeps the count at or below MAX, 32.
		b.writeByte(p.count());
		for(int i = 0; i < p.count(); i++){
			b.writeDouble(p.at[i * 3]);
			b.writeDouble(p.at[i * 3 + 1]);
			b.writeDouble(p.at[i * 3 + 2]);
			b.writeFloat(p.flying[i * 3]);
			b.writeFloat(p.flying[i * 3 + 1]);
			b.writeFloat(p.flying[i * 3 + 2]);
			b.writeFloat(p.sizes[i]);
			// Three bytes per colour keep only the low 24 bits, and decode reads them back
			// unsigned.
			b.writeMedium(p.colours[i] & 0xffffff);
		}
	}

	public static BodyBloodPacket decode(final FriendlyByteBuf b){
		final int body = b.readVarInt();
		// Capping at MAX bounds how large the arrays built from a received count can be.
		final int n = Math.min(MAX, b.readUnsignedByte());
		final double[] at = new double[n * 3];
		final float[] flying = new float[n * 3];
		final float[] sizes = new float[n];
		final int[] colours = new int[n];
		for(int i = 0; i < n; i++){
			at[i * 3] = b.readDouble();
			at[i * 3 + 1] = b.readDouble();
			at[i * 3 + 2] = b.readDouble();
			flying[i * 3] = b.readFloat();
			flying[i * 3 + 1] = b.readFloat();
			flying[i * 3 + 2] = b.readFloat();
			sizes[i] = b.readFloat();
			colours[i] = b.readUnsignedMedium();
		}
		return new BodyBloodPacket(body, at, flying, sizes, colours);
	}

	/**
	 * Whether every position, speed and size is finite and within bounds.
	 *
	 * @return true if the packet may be used.
	 */
	public boolean sane(){
		// Each position must lie within 3.0e7 of the origin on every axis, each speed within 10,
		// and each size from 0 to 16. Colours are not checked.
		for(final double v : at)
			if(!Double.isFinite(v) || Math.abs(v) > 3.0e7)
				return false;
		for(final float v : flying)
			if(!Float.isFinite(v) || Math.abs(v) > 10f)
				return false;
		for(final float v : sizes)
			if(!Float.isFinite(v) || v < 0f || v > 16f)
				return false;
		return true;
	}

	public static void handle(final BodyBloodPacket packet,
			final Supplier<NetworkEvent.Context> ctx){
		// Checked before any work is queued.
		if(packet.sane())
			ctx.get().enqueueWork(() -> BloodHooks.client().onBody(packet));
		ctx.get().setPacketHandled(true);
	}
}
