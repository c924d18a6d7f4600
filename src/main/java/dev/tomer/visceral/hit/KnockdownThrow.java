/*
 * Small clamps and helpers for throwing a knocked-down body: speed caps, a spin share based on the
 * radius of gyration, top-up of existing motion, server-side throw strength and leg-limited lift.
 * Each method is independent and keeps no state.
 */
package dev.tomer.visceral.hit;

/// How hard a knocked-down body is thrown.
public final class KnockdownThrow {
	/// Ceiling on a floored body's throw speed.
	public static final double MAX_SPEED = 8.0;
	/// The higher ceiling {@link #serverThrow} uses for a blast.
	public static final double MAX_BLAST_SPEED = 14.0;

	/// Reference squared radius of gyration; bodies at or below it keep the full share in {@link #spinShare}.
	public static final double ZOMBIE_GYRATION2 = 0.25;

	private KnockdownThrow() {}

	/// `1` up to {@link #ZOMBIE_GYRATION2}, then shrinking as `ZOMBIE_GYRATION2 / gyration2`.
	public static double spinShare(final double gyration2) {
		// The negated test also sends NaN to 1. Example: a gyration² of 1.0 gives 0.25.
		if (!(gyration2 > ZOMBIE_GYRATION2)) return 1.0;
		return ZOMBIE_GYRATION2 / gyration2;
	}

	/// `deltaV × pushFactor`, clamped to `[0, MAX_SPEED]`.
	public static double speed(final double deltaV, final double pushFactor) {
		final double v = deltaV * pushFactor;
		// A negative or NaN product yields 0, so the result always stays within the range.
		return v > 0 ? Math.min(v, MAX_SPEED) : 0;
	}

	/// What to add so a body already moving `movingAlong` reaches `speed`; never negative.
	public static double topUp(final double movingAlong, final double speed) {
		// Motion against the throw counts as zero, so the full speed is added. Example: moving 3
		// along a throw of 5 adds 2.
		return Math.max(0, speed - Math.max(0, movingAlong));
	}

	/// `strength` capped at {@link #MAX_SPEED} (or {@link #MAX_BLAST_SPEED} for a blast), divided by 20 and scaled
	/// by 0.9; zero for a non-positive strength.
	public static double serverThrow(final double strength, final boolean blast) {
		final double cap = blast ? MAX_BLAST_SPEED : MAX_SPEED;
		// Example: strength 10 gives 0.45. A blast of strength 20 is capped at 14, which gives
		// 0.63.
		return strength > 0 ? Math.min(strength, cap) / 20.0 * 0.9 : 0;
	}

	/// True when floored now, or for a simulated body that is down or killed.
	public static boolean dropsKnockback(
			final boolean down,
			final boolean flooredNow,
			final boolean killed,
			final boolean bodySimulated) {
		if (flooredNow) return true;
		// A body that is not simulated keeps its knockback unless it was floored by this blow.
		return bodySimulated && (down || killed);
	}

	/// The wanted lift, capped at what the body had when it is short of legs.
	public static double lift(
			final double wanted,
			final double had,
			final boolean shortOfLegs) {
		// Example: wanting 0.5 while having 0.2 and short of legs gives 0.2.
		return shortOfLegs ? Math.min(wanted, had) : wanted;
	}
}
