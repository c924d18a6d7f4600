/*
 * Carries a blood gun shot from client to server as a start point, an aim vector and the shot's
 * settings, and lays the blood only after the server vets it. encode and decode write and read the
 * twelve components in the same fixed order, so the two must change together. handle reads the
 * sender on the receiving thread, then queues allowed and SkinBlood.gunShot as one job. FIRED is
 * the only state shared between calls, holding a last tick and a shot count for each player.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.blood.SkinBlood;
import dev.tomer.visceral.item.BloodGunItem;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The shot of a blood gun, client to server. The server checks it and, if it
 * passes, lays the blood down.
 */
public record BloodGunPacket(double x, double y, double z,
		/// Where the barrel pointed.
		float lx, float ly, float lz, byte kind, long seed,
		float force, float spread, float amount, int colour) {
	/**
	 * How far from the shooter's eye the shot may start.
	 */
	static final double RANGE = 52f;
	/**
	 * Shots allowed per player in one game tick.
	 */
	static final int PER_TICK = 2;
	/**
	 * Recent shots, by who took them. Weakly held, so a player gone takes its
	 * count with them.
	 */
	private static final Map<Player, long[]> FIRED = EntityKeys.weakMap();

	public static void encode(final BloodGunPacket p, final FriendlyByteBuf b) {
		b.writeDouble(p.x);
		b.writeDouble(p.y);
		b.writeDouble(p.z);
		b.writeFloat(p.lx);
		b.writeFloat(p.ly);
		b.writeFloat(p.lz);
		b.writeByte(p.kind);
		b.writeLong(p.seed);
		b.writeFloat(p.force);
		b.writeFloat(p.spread);
		b.writeFloat(p.amount);
		b.writeInt(p.colour);
	}

	public static BloodGunPacket decode(final FriendlyByteBuf b) {
		return new BloodGunPacket(b.readDouble(), b.readDouble(), b.readDouble(),
				b.readFloat(), b.readFloat(), b.readFloat(), b.readByte(), b.readLong(),
				b.readFloat(), b.readFloat(), b.readFloat(), b.readInt());
	}

	/**
	 * Whether a shot is one a player might truly have made: they hold a gun, the
	 * numbers are finite, the shot starts within reach, the aim is not zero, and
	 * they stay within the per-tick rate.
	 */
	public static boolean allowed(final Player sender, final BloodGunPacket p) {
		// Some gun in either hand.
		final boolean holds = sender.getMainHandItem().getItem() instanceof BloodGunItem
				|| sender.getOffhandItem().getItem() instanceof BloodGunItem;
		if (!holds)
			return false;
		// Summing the components lets one test catch any NaN or infinity among them, and a sum of
		// large finite values that overflows to infinity is rejected too.
		if (!Double.isFinite(p.x + p.y + p.z) || !Float.isFinite(p.lx + p.ly + p.lz + p.force + p.spread + p.amount))
			return false;
		// The mouth of the barrel is near their own eye.
		if (sender.getEyePosition().distanceToSqr(p.x, p.y, p.z) > RANGE * RANGE)
			return false;
		// A zero-length aim points nowhere.
		if (p.lx * p.lx + p.ly * p.ly + p.lz * p.lz < 1e-6)
			return false;
		// At most PER_TICK shots in one tick.
		final long now = sender.level().getGameTime();
		// The range test before this compares squared distances to avoid a square root: 52 squared
		// is 2704, so a start 50 blocks from the eye passes and one 53 blocks away fails.
		synchronized (FIRED) {
			// A new entry starts at a tick far from any real game time, so the first shot always
			// resets the count below.
			final long[] last = FIRED.computeIfAbsent(sender, k -> new long[] { Long.MIN_VALUE >> 2, 0 });
			// A new tick clears the count. With PER_TICK at 2, three shots in one tick count 1, 2
			// and 3, and the third fails.
			if (last[0] != now) {
				last[0] = now;
				last[1] = 0;
			}
			if (++last[1] > PER_TICK)
				return false;
		}
		return true;
	}

	public static void handle(final BloodGunPacket p, final Supplier<NetworkEvent.Context> ctx) {
		final ServerPlayer sender = ctx.get().getSender();
		ctx.get().enqueueWork(() -> {
			if (sender == null || !allowed(sender, p))
				return;
			// Only the low 24 bits of colour are kept, so any alpha or higher bits are dropped
			// before the shot is laid.
			LogOnce.guard("a blood gun's shot", () -> SkinBlood.gunShot(
					sender.serverLevel(), new Vec3(p.x, p.y, p.z), new Vec3(p.lx, p.ly, p.lz),
					p.kind, p.seed, p.force, p.spread, p.amount, p.colour & 0xffffff));
		});
		ctx.get().setPacketHandled(true);
	}
}
