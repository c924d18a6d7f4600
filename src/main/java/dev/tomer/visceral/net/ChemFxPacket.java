/*
 * Sends one visible chem effect from server to client in a fixed-size record whose kind byte picks
 * shatter, launch, burst or splash. The factories fill only the fields their kind uses and set the
 * rest to constants. handle queues the decoded packet for the client hooks.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/** Server → client: a visible chem effect — a shatter with its direction, a
 * launch, a burst with its power, or a coloured splash. */
public record ChemFxPacket(byte kind, int id, double x, double y, double z, float dx, float dy,
                           float dz, float power, int color) {

	public static final byte SHATTER = 0;
	public static final byte LAUNCH = 1;
	public static final byte BURST = 2;
	/** Has no entity id; carries {@code color} instead. */
	public static final byte SPLASH = 3;

	public static ChemFxPacket shatter(int id, Vec3 at, Vec3 dir) {
		// The direction is narrowed to float; the position stays double.
		return new ChemFxPacket(SHATTER, id, at.x, at.y, at.z, (float) dir.x, (float) dir.y, (float) dir.z, 0, 0);
	}

	public static ChemFxPacket launch(int id, Vec3 at) {
		// Launch and burst send a fixed upward direction (0, 1, 0) instead of a caller-supplied
		// one.
		return new ChemFxPacket(LAUNCH, id, at.x, at.y, at.z, 0, 1, 0, 0, 0);
	}

	public static ChemFxPacket burst(int id, Vec3 at, float power) {
		return new ChemFxPacket(BURST, id, at.x, at.y, at.z, 0, 1, 0, power, 0);
	}
	public static ChemFxPacket splash(Vec3 at, int color) {
		// The id is -1 because a splash names no entity.
		return new ChemFxPacket(SPLASH, -1, at.x, at.y, at.z, 0, 1, 0, 0, color);
	}

	/**
	 * Every kind writes every field, so decode never has to branch on kind.
	 */
	public static void encode(ChemFxPacket p, FriendlyByteBuf buf) {
		buf.writeByte(p.kind);
		buf.writeVarInt(p.id);
		buf.writeDouble(p.x);
		buf.writeDouble(p.y);
		buf.writeDouble(p.z);
		buf.writeFloat(p.dx);
		buf.writeFloat(p.dy);
		buf.writeFloat(p.dz);
		buf.writeFloat(p.power);
		buf.writeInt(p.color);
	}

	public static ChemFxPacket decode(FriendlyByteBuf buf) {
		return new ChemFxPacket(buf.readByte(), buf.readVarInt(), buf.readDouble(), buf.readDouble(),
				buf.readDouble(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
				buf.readInt());
	}

	public static void handle(ChemFxPacket packet, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> VisceralHooks.client().onChemFx(packet));
		ctx.get().setPacketHandled(true);
	}
}
