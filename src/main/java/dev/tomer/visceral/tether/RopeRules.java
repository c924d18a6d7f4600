/*
 * Stateless tether rules that callers apply once per tick. The caller keeps the stretch counter,
 * passes it back through stretchTicks each tick and then tests it with stretchSnaps. The hand
 * checks and compliance are independent lookups from the current hand state and body mass.
 */
package dev.tomer.visceral.tether;

/**
 * The rope and leash rules, kept apart from the classes that call them so they can be read
 * and checked.
 */
public final class RopeRules {
	/** Ticks the rope may stay stretched before it snaps. */
	public static final int STRETCH_TICKS = 30;

	/** Scale of the rope's compliance: the stiffer, the less a body gives. */
	public static final double STIFFNESS = 35.0;

	private RopeRules() {}

	/** Whether the captor's hand lets go this tick: only when its main hand is empty. */
	public static boolean handLetsGo(boolean mainHandEmpty) {
		return mainHandEmpty;
	}

	/** Whether the box is caught: the main hand is empty or holds the lead. */
	public static boolean boxCaught(boolean mainHandEmpty, boolean holdsLead) {
		return mainHandEmpty || holdsLead;
	}

	/**
	 * The stretch-tick clock for a new tick: it counts while the rope is stretched and resets
	 * when it is slack or the body was just struck. It breaks on {@link #stretchSnaps(int)}.
	 */
	public static int stretchTicks(int ticks, boolean taut, boolean bodyBeingStruck) {
		// Starting from 0, the 30th straight taut tick returns 30, the first value for which
		// stretchSnaps holds. A single slack or struck tick restarts the count from zero.
		return taut && !bodyBeingStruck ? ticks + 1 : 0;
	}

	/** Whether the stretch-tick count has run long enough to snap the rope. */
	public static boolean stretchSnaps(int ticks) {
		return ticks >= STRETCH_TICKS;
	}

	/** How much the body gives to the rope: the inverse of its mass (at least 1) times {@link #STIFFNESS}. */
	public static double compliance(double mass) {
		// Masses below 1 are clamped, so 0.5 and 1 both give 1/35, about 0.029, while mass 2 gives
		// 1/70.
		return 1 / (Math.max(1, mass) * STIFFNESS);
	}
}
