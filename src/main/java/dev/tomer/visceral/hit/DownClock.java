/*
 * Keeps a per-player record of the down or sleep clock and mirrors it to that player's client.
 * Each server tick, tick reads the authoritative timer, creates the record on first sight, and
 * spots outside changes by comparing the new end against the predicted end. It resends the packet
 * when the state changes and at least once every 20 ticks. struggle shortens both the record and
 * the underlying timer in one step. forget drops the record and blanks the client display, and
 * moved carries the record over to a replacement entity.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.chem.PermaWreck;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.DownClockPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.sleep.Drowsy;

import java.util.Collections;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The clock shown to a player who is knocked down or asleep: a fixed length, announced to the
 * client, which struggling may shorten.
 *
 * <p>A struggle tap takes its share of the clock ({@link Struggle}); the authoritative timer
 * underneath is shortened to match. When that timer moves on its own, the predicted end is
 * resynced, and a longer timer starts a fresh window.</p>
 *
 * <p>States: KNOCKED (knocked down), OUT (knocked out), ASLEEP (the drowsy clock), LIMP (gone
 * limp).</p>
 */
public final class DownClock {

	/** Clock kinds, as sent in {@link DownClockPacket}. */
	public static final byte KNOCKED = 0;
	public static final byte OUT     = 1;
	public static final byte ASLEEP  = 2;
	public static final byte LIMP    = 3;

	/**
	 * Records live in a weak entity-keyed map, wrapped for synchronized access; forget removes a
	 * record once its timer reaches zero.
	 */
	private static final Map<Entity, State> STATES = Collections.synchronizedMap(EntityKeys.weakMap());

	private static final class State {
		long length; // ticks — the clock's full length this episode
		long shaved; // clock ticks already struggled off
		long end;    // our predicted end, in game-time ticks
		/**
		 * Half of Long.MIN_VALUE keeps now minus lastPress from overflowing, so the first tap
		 * always clears the 3-tick debounce; with Long.MIN_VALUE itself the subtraction would wrap
		 * to a negative number and block it.
		 */
		long lastPress = Long.MIN_VALUE / 2;
		boolean out;
		/**
		 * -1 matches none of the kind constants, so the first comparison in tick always counts as
		 * a change.
		 */
		byte kind = -1;
		boolean struggle;
	}

	private DownClock() {}

	/** The authoritative clock underneath — the wake-up timer, or the drowsy one when asleep. */
	private static long ticksLeft(ServerPlayer p) {
		// Downed takes precedence: a downed player uses the knockdown timer even if also asleep.
		return Knockdowns.isDowned(p) ? Knockdowns.ticksLeft(p) : Drowsy.asleepTicksLeft(p);
	}

	/** Whether another shave may happen at all — restraint states and the floor refuse it. */
	private static boolean mayStruggle(ServerPlayer p, State s) {
		// The remaining time passed in is never below 2, so a timer at 0 or 1 is asked about as if
		// 2 ticks were left.
		return !Knockdowns.isTethered(p) && !GoLimp.limp(p)
				&& Struggle.takes(Math.max(2L, ticksLeft(p)), s.length, s.shaved, share(), cap()) > 0;
	}

	private static double share() {
		return (Double) VisceralConfig.setting((ForgeConfigSpec.ConfigValue) VisceralConfig.COMMON.struggleShare);
	}

	private static double cap() {
		return (Double) VisceralConfig.setting((ForgeConfigSpec.ConfigValue) VisceralConfig.COMMON.struggleCap);
	}

	/** Server tick: keeps the clock in step with the authoritative timer and resends it when
	 * something changes, and at least once a second. */
	public static void tick(ServerPlayer p) {
		// A dead or dying player counts as 0 ticks left, which drops the record below.
		long left = p.isAlive() && !Dying.isDying(p) ? ticksLeft(p) : 0L;
		State s = STATES.get(p);
		if (left <= 0L) {
			if (s != null) forget(p);
			return;
		}
		long now = p.level().getGameTime();
		boolean changed = s == null;
		if (s == null) {
			s = new State();
			s.length = left;
			STATES.put(p, s);
		} else if (now + left != s.end) {
			// The timer moved under us. If it grew to the length or beyond, start over.
			changed = true;
			// Example: length 100 with the timer pushed to 120 gives length 120 and shaved 0. If
			// the timer only shrank, length and shaved are kept.
			if (left >= s.length) {
				s.length = left;
				s.shaved = 0; // a fresh window
			}
		}
		// Updated every tick so the next tick compares against the current prediction.
		s.end = now + left;
		// Asleep outranks OUT, OUT outranks LIMP, and LIMP outranks KNOCKED.
		byte kind = Drowsy.asleep(p) ? ASLEEP : s.out ? OUT : GoLimp.limp(p) ? LIMP : KNOCKED;
		boolean may = mayStruggle(p, s);
		// now % 20 == 0 forces a resend once every 20 game ticks even when nothing changed.
		if (changed || kind != s.kind || may != s.struggle || now % 20 == 0) {
			s.kind = kind;
			s.struggle = may;
			send(p, left, s);
		}
	}

	private static void send(ServerPlayer p, long left, State s) {
		// Both values are capped at Integer.MAX_VALUE before narrowing, so a huge long cannot wrap
		// negative in the packet.
		VisceralNetwork.sendTo(p, new DownClockPacket(
				(int) Math.min(Integer.MAX_VALUE, left), (int) Math.min(Integer.MAX_VALUE, s.length),
				s.kind, s.struggle));
	}

	/** A struggle tap: returns whether it shortened anything, for the caller's feedback. */
	public static boolean struggle(ServerPlayer p) {
		State s = STATES.get(p);
		if (s == null || !p.isAlive() || Dying.isDying(p) || Knockdowns.isTethered(p)
				|| GoLimp.limp(p) || PermaWreck.wrecked(p)) return false;
		long now = p.level().getGameTime();
		// Debounce: taps less than 3 ticks apart count once.
		if (now - s.lastPress < 3) return false;
		long left = ticksLeft(p);
		int take = Struggle.takes(left, s.length, s.shaved, share(), cap());
		if (take <= 0) return false;
		s.lastPress = now;
		s.shaved += take;
		// The predicted end must match the shortened timer, or the next tick would read the drop
		// as an outside change and flag it.
		s.end = now + left - take;
		// Exactly one timer is shortened: the knockdown timer if downed, otherwise the sleep
		// timer.
		if (Knockdowns.isDowned(p)) Knockdowns.shorten(p, left - take);
		else Drowsy.shortenSleep(p, (int) (left - take));
		// shaved has just grown, so whether another tap may shave is rechecked before sending.
		s.struggle = mayStruggle(p, s);
		send(p, left - take, s);
		return true;
	}

	/** Marks the clock as OUT, after bringing it up to date. */
	public static void knockedOut(ServerPlayer p) {
		// tick runs first so a record exists for a running timer; if the timer is at 0 no record
		// remains and nothing is marked.
		tick(p);
		State s = STATES.get(p);
		if (s != null) s.out = true;
	}

	/** Ticks of the current clock shaved off by struggling, or 0. */
	public static long shaved(ServerPlayer p) {
		State s = STATES.get(p);
		return s == null ? 0L : s.shaved;
	}

	/** The clock's full length this episode, or 0. */
	public static long length(ServerPlayer p) {
		State s = STATES.get(p);
		return s == null ? 0L : s.length;
	}

	/** Drops the clock and clears the client's display of it. */
	static void forget(Player player) {
		// The blanking packet goes only when a record was actually removed, so repeated calls send
		// nothing.
		if (STATES.remove(player) != null && player instanceof ServerPlayer p)
			VisceralNetwork.sendTo(p, new DownClockPacket(0, 0, DownClock.KNOCKED, false));
	}

	/** Carries the clock over to the entity that replaces its body. */
	static void moved(Entity from, Entity to) {
		EntityKeys.move(STATES, from, to);
	}
}
