/*
 * Remembers one body's peak fall speed over a short window and turns it into the speed a touch
 * stopped. Stateless checks then judge whether that landing, or a non-lethal blow, breaks the
 * corpse.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.hit.HitKind;

/**
 * Whether a corpse comes apart when something happens to it: on landing from a fall, or from a blow that did not kill.
 */
final class BoneRattle {
	/** What a landing has to reach, scaled by destruction, to break the body. */
	static final double LANDING = 6.5;
	/** How long a fall speed is remembered as the peak before a new one replaces it. */
	static final double WINDOW = 0.15;
	/** The speed change a non-lethal blow needs to knock the body apart. */
	static final double BLOW = 1.5;

	private double peakFall;
	private double peakAt = -1;

	/**
	 * The downward speed a touch should be judged by: the recent peak fall speed minus what is left of it now, and 0 when nothing
	 * was touched.
	 */
	double landing(double vy, boolean touched, double now) {
		double fall = Math.max(0, -vy);
		// The peak is replaced when it is exceeded, when it is older than WINDOW, or when time has
		// run backwards. For example, falling at 8 and then touching at 1 returns 7.
		if (fall >= peakFall || now - peakAt > WINDOW || now < peakAt) {
			peakFall = fall;
			peakAt = now;
		}
		return touched ? Math.max(0, peakFall - fall) : 0;
	}

	/** Whether a landing that stopped this much speed breaks a body of this destruction factor. */
	static boolean breaks(double stopped, double destruction) {
		// With destruction 1, stopping 7 gives 7 ≥ 6.5, so the body breaks; with destruction 0.9
		// it gives 6.3 and holds.
		return stopped * destruction >= LANDING;
	}

	/**
	 * A blow comes apart only when it did not kill, is neither a push nor a fall, and changed the speed by at least {@link #BLOW}.
	 */
	static boolean knockedApart(HitKind kind, double deltaV, boolean killing) {
		return !killing && kind != HitKind.PUSH && kind != HitKind.FALL && deltaV >= BLOW;
	}
}
