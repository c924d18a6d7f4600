/*
 * Turns a body's surroundings into a wash rate and the time a full coat takes to wash away, and
 * tests whether a block offset falls in a padded vertical cylinder. rate picks the rate, then
 * stepsToClear and secondsToClear turn that rate and a per-step keep share into steps and seconds.
 * reaches is used with the splash or mop radius and height.
 */
package dev.tomer.visceral.blood;

/**
 * How fast rain and water wash blood off, and which nearby spots a body reaches.
 */
public final class WashMath
{
	
	private WashMath() {}
	
	// -----------------------------------------------------------------------------------
	//  Washing rates
	// -----------------------------------------------------------------------------------
	
	/** Wash steps per second when out in the rain. */
	public static final double RAIN_PER_SECOND = 0.06;
	
	/** Wash steps per second in still water. */
	public static final double STILL_WATER_PER_SECOND = 2.5;
	/** Wash steps per second in flowing water. */
	public static final double FLOWING_WATER_PER_SECOND = 4.0;
	/** Share of the alpha a rain wash step keeps. */
	public static final float  RAIN_KEEPS = 0.84F;
	/** Share of the alpha a water wash step keeps; a little less than rain. */
	public static final float  WATER_KEEPS = 0.78F;
	
	/** Alpha below which a coat counts as washed clean. */
	public static final int WASHED_OUT = 40;
	public static final int ALL = 8;
	
	public static double rate(boolean water, boolean flowing, boolean ceiling, boolean rainedOn) {
		// Water takes priority over rain, and rain counts only with no ceiling overhead. Otherwise
		// nothing washes.
		if (water) return flowing ? FLOWING_WATER_PER_SECOND : STILL_WATER_PER_SECOND;
		if (!ceiling && rainedOn) return RAIN_PER_SECOND;
		return 0;
	}
	
	/** How many wash steps a coat of this alpha takes to come clean. A cap keeps a bad rate from looping. */
	public static int stepsToClear(int alpha, float keeps) {
		int n = 0;
		// Each step keeps a share of alpha, truncated to an int. From 255 at RAIN_KEEPS the values
		// run 214, 179, 150 … 42, 35, so it takes 11 steps to fall below 40. The 1000 cap ends the
		// loop when keeps is 1 or more.
		while (alpha >= WASHED_OUT && n < 1000) {
			alpha = (int) (alpha * keeps);
			n++;
		}
		return n;
	}
	
	public static double secondsToClear(double rate, float keeps) {
		// A rate of zero or less never clears. Example: rain at 0.06 steps per second needs 11 /
		// 0.06, about 183 seconds, starting from alpha 255.
		return rate <= 0 ? Double.POSITIVE_INFINITY : stepsToClear(0xFF, keeps) / rate;
	}
	
	// -----------------------------------------------------------------------------------
	//  Which spots are within reach
	// -----------------------------------------------------------------------------------
	
	public static final double SPLASH_RADIUS = 4.0;
	public static final double SPLASH_HEIGHT = 2.0;
	/**
	 * At zero, {@link #reaches} is {@code dx*dx + dz*dz <= 0.25}, so only the block containing
	 * the feet qualifies.
	 */
	public static final double MOP_RADIUS = 0.0;
	public static final double MOP_HEIGHT = 0.5;
	public static final int    MOP_STEPS  = 4;
	
	/** Whether an offset lies within a vertical cylinder of this radius and height, padded by half a block. */
	public static boolean reaches(double dx, double dy, double dz, double radius, double height) {
		// A square test rejects cheaply before the circle test. The negated dy test also fails on
		// NaN. With SPLASH_RADIUS 4, the reach is 4.5.
		if (Math.abs(dx) > radius + 0.5 || Math.abs(dz) > radius + 0.5) return false;
		if (!(Math.abs(dy) <= height + 0.5)) return false;
		return dx * dx + dz * dz <= (radius + 0.5) * (radius + 0.5);
	}
}
