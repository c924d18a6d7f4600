/*
 * Turns a crawler's speed into a crawl-cycle rate, converts one tick of horizontal movement into a
 * speed, and smooths values over time. Speeds at or below MOVING count as rest, and moving rates
 * are held between MIN_MOVING and MAX_MOVING.
 */
package dev.tomer.visceral.client;

/**
 * How fast something crawls, as a number of its own strides per second.
 */
public final class CrawlPace {
	private CrawlPace() {}

	/** The cycle rate of a moving mob. */
	public static final double MOB = 1.1;

	/** The cycle rate of a body that is not moving. */
	public static final double IDLE = 0.3;

	/** How far one cycle carries the body. */
	public static final double STRIDE = 0.8;

	/** The floor and ceiling of the moving cycle rate, in strides per second. */
	public static final double MIN_MOVING = 0.4;
	/**
	 * Upper bound on the moving cycle rate.
	 */
	public static final double MAX_MOVING = 2.0;

	/** The speed at or below which the body counts as at rest. */
	public static final double MOVING = 0.1;

	/** The highest pace {@link #paceOfTick} reports, in blocks per second. */
	public static final double MAX_PACE = 4.0;

	/** The rate of the smoothing in {@link #ease}. */
	static final double EASE = 4.0;

	/**
	 * The cycle rate for a body moving at the given speed: {@link #IDLE} at rest, otherwise
	 * speed over {@link #STRIDE}, clamped to the moving range.
	 */
	public static double cyclesPerSecond(double metresPerSecond) {
		// Written as a negated comparison so that NaN also returns IDLE. For example, 1.2 divided
		// by 0.8 gives 1.5 cycles per second, 0.2 gives 0.25, raised to 0.4, and 3.0 gives 3.75,
		// capped at 2.0.
		if (!(metresPerSecond > MOVING)) return IDLE;
		return CrawlAngles.clamp(metresPerSecond / CrawlPace.STRIDE, MIN_MOVING, MAX_MOVING);
	}

	/**
	 * The cycle rate for a mob: {@link #MOB} while moving, {@link #IDLE} otherwise.
	 */
	public static double mobCyclesPerSecond(double metresPerSecond) {
		// NaN fails the comparison and gives IDLE.
		return metresPerSecond > MOVING ? MOB : IDLE;
	}

	/**
	 * The horizontal pace in blocks per second from one tick's movement, capped at
	 * {@link #MAX_PACE}, or 0 if it is not finite.
	 */
	public static double paceOfTick(double dx, double dz) {
		// 20 ticks per second.
		double v = Math.sqrt(dx * dx + dz * dz) * 20.0;
		// A tick moving 0.1 along x gives 2.0; a non-finite result gives 0 rather than spreading
		// NaN.
		return Double.isFinite(v) ? Math.min(v, MAX_PACE) : 0.0;
	}

	/**
	 * Exponential smoothing of {@code eased} toward {@code latest} over {@code dt}.
	 */
	public static double ease(double eased, double latest, double dt) {
		// At dt 0.05 the factor is 1 minus e to the minus 0.2, about 0.18, so easing from 0 toward
		// 1 gives 0.18; a negative dt changes nothing.
		return eased + (latest - eased) * (1.0 - Math.exp(-EASE * Math.max(0.0, dt)));
	}
}
