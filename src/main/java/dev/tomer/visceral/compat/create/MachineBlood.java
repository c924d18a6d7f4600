/*
 * Keeps a bounded, per-level table of blood coats on machine blocks on the server, fed by stain
 * and read back through shown. Every change records the block position in a per-level changed set.
 * At the end of each server tick that set is drained into packets for players in range. Every
 * CHECK_TICKS ticks a wash pass first weakens or drops stains. Watching a chunk sends its stains,
 * and unloading a level drops both maps.
 */
package dev.tomer.visceral.compat.create;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.blood.CoatMath;
import dev.tomer.visceral.combat.WeaponBlood;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.MachineBloodPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.level.ChunkWatchEvent;
import dev.tomer.visceral.platform.event.level.LevelEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Blood stains on machine blocks in a Create world.
 *
 * <p>One {@code CoatMath} coat per block position, no faces. Stains are washed by water, a splashing fan
 * and rain, fade like every other coat, and exist only while {@link WeaponBlood#bloodShown} holds.</p>
 *
 * <p>Server state, sent to nearby players when it changes and to a player that starts watching a chunk.</p>
 */
public final class MachineBlood {

	private MachineBlood() {}

	/** Stained blocks a level remembers; the oldest is dropped first. */
	static final int MAX = 256;

	/** Washes run once per this many server ticks. */
	static final int CHECK_TICKS = 20;

	/** Players within this range are told about changed stains. */
	static final double TELL_RANGE = 64.0;

	/** Fraction of a coat kept by one wash from a splashing fan, from water, and from rain. */
	static final float FAN_KEEP = 0.35F;
	/**
	 * A smaller value means a harsher wash: water leaves 30%, a splashing fan 35% and rain 90% of
	 * the coat each pass.
	 */
	static final float WATER_KEEP = 0.3F;
	static final float RAIN_KEEP = 0.9F;

	/** A machine-blood cell: a coat, and nothing else. */
	static final class Stain {
		/**
		 * Every call in this class uses slot 0 of the coat, so only that slot is ever filled or
		 * read.
		 */
		final CoatMath.Coat coat = new CoatMath.Coat();
	}

	/** level -> machine block position -> stain */
	private static final Map<Level, LinkedHashMap<Long, Stain>> STAINS = new WeakHashMap<>();

	/** level -> positions touched since the last tell. */
	private static final Map<Level, Set<Long>> CHANGED = new WeakHashMap<>();

	/** Whether machine blood is enabled in the config and blood is shown at all. */
	public static boolean active() {
		return VisceralConfig.setting(VisceralConfig.COMMON.createMachineBlood)
			&& WeaponBlood.bloodShown();
	}

	/**
	 * Stain the machine at {@code pos} with {@code colour} at {@code amount}, the coat's own scale. Server-side
	 * only.
	 */
	public static void stain(Level level, BlockPos pos, int colour, float amount) {
		// Client-side calls, negative colours and non-positive amounts are ignored, as are all
		// calls while machine blood is inactive.
		if (level.isClientSide() || colour < 0 || amount <= 0f) return;
		if (!active()) return;

		LinkedHashMap<Long, Stain> map = STAINS.computeIfAbsent(level, l -> new LinkedHashMap<>());
		Stain s = map.get(pos.asLong());
		if (s == null) {
			// Eviction happens only when a new position arrives. Restaining a known position does
			// not move it in insertion order, so the evicted entry is the one stained first, not
			// the one stained least recently.
			if (map.size() >= MAX) {
				// Oldest out first: LinkedHashMap keeps insertion order, so the first key is the oldest.
				Iterator<Long> oldest = map.keySet().iterator();
				long k = oldest.next();
				oldest.remove();
				// Marking the evicted key as changed makes the next tell send it with a zero
				// amount.
				changed(level, k);
			}
			s = new Stain();
			map.put(pos.asLong(), s);
		}
		CoatMath.add(s.coat, 0, level.getGameTime(), colour, amount);
		changed(level, pos.asLong());
	}

	/** The shown coverage of the stain at {@code pos}. */
	public static float shown(Level level, BlockPos pos) {
		Map<Long, Stain> map = STAINS.get(level);
		Stain s = map == null ? null : map.get(pos.asLong());
		return s == null ? 0f : CoatMath.visible(s.coat, 0, level.getGameTime());
	}

	/** The stain amount one blow of {@code damage} leaves. */
	public static float perBlow(float damage) {
		// Linear in damage and clamped to 0.08..0.3. Damage 5 gives 0.06 + 0.10 = 0.16, damage 0
		// gets the 0.08 floor, and damage 12 or more hits the 0.3 cap.
		return Math.max(0.08F, Math.min(0.3F, 0.06F + damage * 0.02F));
	}

	static void changed(Level level, long key) {
		// Stored in a set, so a position touched many times in one tick is sent once.
		CHANGED.computeIfAbsent(level, l -> new HashSet<>()).add(key);
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		if (STAINS.isEmpty() && CHANGED.isEmpty()) return;

		// Washing runs once every CHECK_TICKS ticks; changes are told every tick.
		boolean check = event.getServer().getTickCount() % CHECK_TICKS == 11;

		// With CHECK_TICKS at 20, check is true on server ticks 11, 31, 51 and so on.
		LogOnce.guard("bloody machines", () -> {
			for (ServerLevel level : event.getServer().getAllLevels()) {
				// Washing first lets this tick's tell carry what the wash removed or thinned.
				if (check) wash(level);
				tell(level);
			}
		});
	}

	/** Wash every tracked machine in {@code level}, dropping stains that are gone or no longer tracked. */
	public static void wash(ServerLevel level) {
		LinkedHashMap<Long, Stain> map = STAINS.get(level);
		if (map == null || map.isEmpty()) return;

		// Read once per pass; when it is false, every stain in the level is dropped and marked
		// changed.
		boolean on = active();
		long now = level.getGameTime();

		Iterator<Map.Entry<Long, Stain>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, Stain> e = it.next();
			BlockPos pos = BlockPos.of(e.getKey());
			Stain s = e.getValue();

			// The chunk is checked for loading before the block state is read, and a position that
			// has turned to air loses its stain.
			if (!on || !level.isLoaded(pos) || level.getBlockState(pos).isAir()) {
				// The feature is off, the chunk is unloaded, or the machine is gone: forget the stain.
				it.remove();
				changed(level, e.getKey());
				continue;
			}

			float keep = 1f;
			FluidState feet = level.getFluidState(pos);
			FluidState above = level.getFluidState(pos.above());
			// Water in the block or right above it.
			boolean wet = feet.is(FluidTags.WATER) || above.is(FluidTags.WATER);

			// Only one wash applies per pass, in the order water, splashing fan, rain, so a block
			// that is both wet and rained on gets only the water keep.
			if (wet) {
				keep = WATER_KEEP;
			} else if (CreateCompat.on() && "splashing".equals(
					CreateCompat.bridge().fanAt(level, Vec3.atCenterOf(pos), new Vector3d()))) {
				keep = FAN_KEEP;
			} else if (level.isRainingAt(pos.above())) {
				keep = RAIN_KEEP;
			}

			// Only a wash that CoatMath reports as having taken something marks the position as
			// changed.
			if (keep < 1f && CoatMath.wash(s.coat, 0, now, keep) > 0f) {
				changed(level, e.getKey());
			}
			// Any stain faded to nothing, washed this pass or not, is removed here.
			if (CoatMath.visible(s.coat, 0, now) <= 0f) {
				it.remove();
				changed(level, e.getKey());
			}
		}
	}

	/** Tell each player about the changed stains within {@link #TELL_RANGE}. */
	static void tell(ServerLevel level) {
		// Removing the set both reads and resets it, so each change is sent once, even to players
		// who were out of range.
		Set<Long> changed = CHANGED.remove(level);
		if (changed == null || changed.isEmpty()) return;

		for (ServerPlayer p : level.players()) {
			List<Long> near = new ArrayList<>();
			for (long k : changed) {
				BlockPos pos = BlockPos.of(k);
				if (p.distanceToSqr(Vec3.atCenterOf(pos)) <= TELL_RANGE * TELL_RANGE) {
					near.add(k);
				}
			}
			// An empty list sends nothing, since the packet loop in send never runs.
			send(level, p, near);
		}
	}

	/** Ship {@code keys} to one player, 128 to a packet. */
	static void send(ServerLevel level, ServerPlayer p, List<Long> keys) {
		// A missing level map acts as empty, so every key then goes out with zero amount, colour
		// and age.
		Map<Long, Stain> map = STAINS.getOrDefault(level, new LinkedHashMap<>());
		long now = level.getGameTime();

		// Keys are split 128 to a packet: 300 keys make packets of 128, 128 and 44.
		for (int from = 0; from < keys.size(); from += 128) {
			int n = Math.min(128, keys.size() - from);
			long[] pos = new long[n];
			int[] amounts = new int[n];
			int[] col = new int[n];
			int[] age = new int[n];
			for (int i = 0; i < n; i++) {
				long k = keys.get(from + i);
				pos[i] = k;
				Stain s = map.get(k);
				if (s != null) {
					amounts[i] = CoatMath.amountByte(s.coat, 0, now);
					col[i] = s.coat.colour[0];
					age[i] = CoatMath.age(s.coat, 0, now);
				}
				// else: amounts[i] stays 0 for a position whose stain is gone.
			}
			VisceralNetwork.sendTo(p, new MachineBloodPacket(pos, amounts, col, age));
		}
	}

	/** Showing a player a chunk shows them the stains in it. */
	@SubscribeEvent
	public static void onWatch(ChunkWatchEvent.Watch event) {
		ServerLevel level = event.getLevel();
		Map<Long, Stain> map = STAINS.get(level);
		if (map == null || map.isEmpty()) return;
		LogOnce.guard("telling bloody machines", () -> {
			ChunkPos chunk = event.getPos();
			List<Long> in = new ArrayList<>();
			for (long k : map.keySet()) {
				BlockPos pos = BlockPos.of(k);
				// The shift is arithmetic, so negative coordinates map correctly: x = -1 gives
				// chunk -1 and x = 16 gives chunk 1.
				if (pos.getX() >> 4 == chunk.x && pos.getZ() >> 4 == chunk.z) in.add(k);
			}
			if (!in.isEmpty()) send(level, event.getPlayer(), in);
		});
	}

	/** Leave a level behind. */
	@SubscribeEvent
	public static void onUnload(LevelEvent.Unload event) {
		if (event.getLevel() instanceof Level level) {
			STAINS.remove(level);
			CHANGED.remove(level);
		}
	}

	/** Clear everything for {@code level}. */
	public static void clearForTests(Level level) {
		STAINS.remove(level);
		CHANGED.remove(level);
	}
}
