/*
 * Turns a body's age in seconds into one decay value from 0 to 2, and derives the stage and each
 * visual cue from that value. Timing holds the start delay and the rot and skeleton lengths. decay
 * combines a Timing with the age at which skeletonising began, stage buckets the result, and the
 * cue methods each ramp over their own part of that same range. This keeps every cue tied to a
 * single number.
 */
package dev.tomer.visceral.remains;

import dev.tomer.visceral.config.VisceralConfig;

/**
 * The decay curve, in one shared place.
 *
 * <p>Decay is a value, not an event: one continuous path from 0 to 2 — rot (0→1) followed
 * by skeletonising (up to 2) — so every layer just reads "how far along". The discrete
 * stages are derived from that value.</p>
 */
public final class RotSchedule {

	/** Continuous-decay thresholds. */
	public static final double SUNKEN_AT = 0.4;
	public static final double BONES_AT = 0.7;
	public static final double FLIES_AT = 0.15;

	/** Bone share reached by the end of the patch phase (decay 1). */
	public static final double PATCH_BONE_SHARE = 0.3;
	/** Decay value of a full skeleton. */
	public static final double BONE = 2.0;

	/** Default timings, in seconds. */
	public static final int DEFAULT_START = 180;
	public static final int DEFAULT_ROT = 600;
	public static final int DEFAULT_SKELETON = 90;
	public static final int MAX_SKELETON = 600;

	/** The discrete stages of a body's decay. */
	public enum Stage { FRESH, DISCOLOURED, SUNKEN, BONE_PATCHES, SKELETONISING, SKELETON }

	private RotSchedule() {}

	/** The rot clock, all in seconds. */
	public record Timing(double startSeconds, double rotSeconds, double skeletonSeconds) {
		public static final Timing DEFAULT = new Timing(DEFAULT_START, DEFAULT_ROT, DEFAULT_SKELETON);

		/** How far a body at age `age` (s) has rotted on the curve's first leg, [0,1]. */
		public double rot(double age) {
			// Using max(1, …) avoids dividing by zero; with the defaults, age 480 gives (480 −
			// 180) / 600 = 0.5.
			return clamp((age - startSeconds) / Math.max(1.0, rotSeconds), 0, 1);
		}

		/** The age (s) at which rot first reaches full coverage. */
		public double rotDone() {
			// With the defaults: 180 + 600 = 780 s.
			return startSeconds + Math.max(1.0, rotSeconds);
		}
	}

	/** The timing from the common config. */
	public static Timing serverTiming() {
		var c = VisceralConfig.COMMON;
		// Reads the config on every call, so config changes apply to the next lookup.
		return new Timing(c.rotStartSeconds.get(), c.rotSeconds.get(), c.skeletonSeconds.get());
	}

	/**
	 * Continuous decay: rot up to 1, then skeletonising up to 2. `boneStartAge` is the
	 * age at which skeletonising began (NaN = not yet); from then on, the rot reached at
	 * that age ramps linearly to 2 over the skeleton time.
	 */
	public static double decay(double age, Timing t, double boneStartAge) {
		// Not clamped from below: before startSeconds the value is negative, which stage treats as
		// FRESH.
		double before = (age - t.startSeconds) / Math.max(1.0, t.rotSeconds);
		// Before skeletonising the value is capped at 1.
		if (Double.isNaN(boneStartAge) || age < boneStartAge) return Math.min(1.0, before);
		double from = clamp((boneStartAge - t.startSeconds) / Math.max(1.0, t.rotSeconds), 0, 1);
		double run = clamp((age - boneStartAge) / Math.max(1.0, t.skeletonSeconds), 0, 1);
		// Example: with boneStartAge 480, age 525 and the default 90 s skeleton, from = 0.5 and
		// run = 0.5, giving 0.5 + 1.5 × 0.5 = 1.25.
		return from + (2.0 - from) * run;
	}

	/** The stage a continuous decay value sits in. */
	public static Stage stage(double d) {
		// Boundaries: exactly 0.4 is SUNKEN, exactly 1 is BONE_PATCHES, and 2 or more is SKELETON.
		if (d <= 0) return Stage.FRESH;
		if (d < SUNKEN_AT) return Stage.DISCOLOURED;
		if (d < BONES_AT) return Stage.SUNKEN;
		if (d <= 1) return Stage.BONE_PATCHES;
		if (d >= 2) return Stage.SKELETON;
		return Stage.SKELETONISING;
	}

	/** The stage of a body `ageTicks` old under the config timing, before any skeletonising. */
	public static Stage stageAt(long ageTicks) {
		// Divides by 20 ticks per second; NaN means skeletonising never starts, so the result
		// never passes BONE_PATCHES.
		return stage(decay(ageTicks / 20.0, serverTiming(), Double.NaN));
	}

	// ── continuous cues, read off the decay value ─────────────────────

	/** Grey rises over the early rot, full at 0.35. */
	public static float grey(double d) { return (float) ramp(d, 0, 0.35); }
	/** The rot tint's strength, ramping between 0.1 and 0.65 up to 0.85. */
	public static float rotTint(double d) { return (float) (ramp(d, 0.1, 0.65) * 0.85); }
	/** Patch overlay strength. */
	public static float patches(double d) { return (float) ramp(d, 0.30000000000000004, 0.7999999999999999); }
	/**
	 * Bone coverage share in [0,1]: ramps to `PATCH_BONE_SHARE` between `BONES_AT` and 1,
	 * then to full bone by `BONE`.
	 */
	public static double boneShare(double d) {
		if (d <= BONES_AT) return 0;
		// Example: d = 0.85 gives 0.3 × 0.15 / 0.3 = 0.15.
		if (d <= 1.0) return PATCH_BONE_SHARE * (d - BONES_AT) / (1.0 - BONES_AT);
		// Example: d = 1.5 gives 0.3 + 0.7 × 0.5 = 0.65.
		return PATCH_BONE_SHARE + (1 - PATCH_BONE_SHARE) * clamp((d - 1.0) / (BONE - 1.0), 0, 1);
	}

	/** Flies appear once decay reaches `FLIES_AT`. */
	public static boolean flies(double d) { return d >= FLIES_AT; }

	/** The decay value split into `steps` even rungs up to `BONE`; 0 until rot begins. */
	public static int step(double d, int steps) {
		if (d <= 0) return 0;
		// Values above BONE count as BONE; example: d = 1.0 with 4 steps gives floor(0.5 × 4) = 2,
		// and d ≥ 2 gives steps.
		return (int) Math.floor(Math.min(BONE, d) / BONE * steps);
	}

	static double ramp(double x, double from, double to) {
		// from must differ from to; every caller in this class passes distinct bounds.
		return clamp((x - from) / (to - from), 0, 1);
	}

	private static double clamp(double x, double lo, double hi) {
		return Math.max(lo, Math.min(hi, x));
	}
}
