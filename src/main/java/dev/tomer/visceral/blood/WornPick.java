/*
 * Chooses which armour slot a blood mark lands on, as 0 to 3 or -1 for skin, from a hit's position
 * and, when usable, the direction it came from. along places the hit on the body and follows that
 * direction through boxes for head, chest, two side boxes that also count as chest, and legs. The
 * boxes are sized in 32 grid units of body height and grow when a piece is worn, and the box
 * entered first wins. byHeight is the fallback when there is no direction or no box is hit, and
 * worn is indexed by the same slot numbers.
 */
package dev.tomer.visceral.blood;

/**
 * Which armour piece takes a mark, or bare skin.
 *
 * <p>{@link #byHeight} answers from the height of the hit alone. {@link #along} follows the
 * direction the hit came from into boxes laid out on a 32-unit body grid, and picks the part it
 * enters first.
 */
public final class WornPick
{
	
	private WornPick() {}
	
	public static final int FEET = 0;
	public static final int LEGS = 1;
	public static final int CHEST = 2;
	public static final int HEAD = 3;
	
	/** Where boots end, as a fraction of the body. */
	public static final double BOOTS_TO = 0.17;
	public static final double LEGGINGS_TO = 0.47;
	
	/** Where the chest ends and the head begins, as a fraction of the body. */
	public static final double CHEST_TO = 0.76;
	
	/** 0 feet, 1 leggings, 2 chest, 3 head, -1 means no armour takes it (the mark goes on skin). */
	public static final int SKIN = -1;
	
	/** Which worn piece covers the height struck. {@code h} is 0 at the feet and 1 at the top. */
	public static int byHeight(double h, boolean[] worn) {
		// Without boots a low hit falls through to the leggings test, so h 0.1 with only leggings
		// worn gives 1.
		if (h < BOOTS_TO && worn[0]) return 0;
		if (h < LEGGINGS_TO) return worn[1] ? 1 : -1;
		if (h < CHEST_TO) return worn[2] ? 2 : -1;
		return worn[3] ? 3 : -1;
	}
	
	/**
	 * Distance along {@code v} at which a ray from {@code (s, h, d)} enters the box, 0 if it starts
	 * inside, or -1 if it misses.
	 */
	static double enter(double minS, double minH, double minD, double maxS, double maxH, double maxD,
	                    double s, double h, double d, double vs, double vh, double vd) {
		// Slab method: t0 and t1 bound the stretch of the ray inside every slab so far. t0 starts
		// at 0, so a ray starting inside returns 0 and boxes wholly behind the start miss.
		double t0 = 0.0, t1 = Double.MAX_VALUE;
		double[] o = {s, h, d}, v = {vs, vh, vd};
		double[] lo = {minS, minH, minD}, hi = {maxS, maxH, maxD};
		for (int a = 0; a < 3; a++) {
			if (Math.abs(v[a]) < 1e-12) {
				// Parallel to this pair of faces: in the slab, or the ray never crosses it.
				if (o[a] < lo[a] - 1e-9 || o[a] > hi[a] + 1e-9) return -1.0;
				continue;
			}
			// Entry and exit against this axis's two faces, swapped when the ray runs toward lower
			// values.
			double ta = (lo[a] - o[a]) / v[a], tb = (hi[a] - o[a]) / v[a];
			if (ta > tb) { double x = ta; ta = tb; tb = x; }
			t0 = Math.max(t0, ta);
			t1 = Math.min(t1, tb);
			// t0 and t1 can only tighten, so once the slabs miss they miss forever.
			if (t0 > t1) return -1.0;
		}
		return t0;
	}
	
	/**
	 * Returns a slot 0..3 or SKIN. h runs from 0 at the feet to 1 at the top, side and depth are
	 * scaled by half the width to place the start across and through the body, and (ds, du, dd) is
	 * the direction followed.
	 */
	public static int along(double h, double side, double depth,
	                        double ds, double du, double dd, double width, double height,
	                        boolean[] worn) {
		// Nothing worn always means skin.
		if (!(worn[0] || worn[1] || worn[2] || worn[3])) return SKIN;
		// Width and height are held to small minimums so the boxes never collapse to nothing.
		double half = Math.max(0.025, width * 0.5);
		double tall = Math.max(0.1, height);
		// With no direction there is no line to follow, so fall back to the height.
		if (!Double.isFinite(ds + du + dd) || (ds * ds + du * du + dd * dd) < 1e-12) {
			return byHeight(h, worn);
		}
		// One grid unit. With height 1.8, px is 0.05625, and the head box spans units 24..32, the
		// top quarter.
		double px = tall / 32.0;
		double x = side * half, y = h * tall, z = depth * half;
		double best = Double.MAX_VALUE;
		int part = SKIN;
		double hitY = y;
		// Worn pieces grow their box by a grid unit (half a unit for leggings without boots).
		double hg = worn[3] ? 1.0 : 0, cg = worn[2] ? 1.0 : 0, lg = worn[0] ? 1.0 : worn[1] ? 0.5 : 0;
		// {part, sideMin, sideMax, heightMin, heightMax, depth half}, in grid units; on an exact tie
		// the earlier entry wins.
		double[][] eg = {
				{3, -4 - hg, 4 + hg, 24 - hg, 32 + hg, 4 + hg},
				{2, -4 - cg, 4 + cg, 12 - cg, 24 + cg, 2 + cg},
				{2, 4 - cg, 8 + cg, 12 - cg, 24 + cg, 2 + cg},
				{2, -8 - cg, -4 + cg, 12 - cg, 24 + cg, 2 + cg},
				{1, -4 - lg, 4 + lg, -lg, 12 + lg, 2 + lg},
		};
		for (double[] eb : eg) {
			// Each box is centred on 0 in depth, spanning plus and minus its depth half.
			double t = enter(eb[1] * px, eb[3] * px, -eb[5] * px, eb[2] * px, eb[4] * px, eb[5] * px, x, y, z, ds, du, dd);
			if (t >= 0 && t < best) {
				best = t;
				part = (int) eb[0];
				// The height where the ray enters is kept, because the slot is decided by it
				// rather than by the starting height.
				hitY = y + du * t;
			}
		}
		// When no box is hit, the slot falls back to the starting height.
		if (part < 0) return byHeight(h, worn);
		double hitH = hitY / tall;
		switch (part) {
			case 3:
				return worn[3] ? 3 : SKIN;
			case 2:
				if (worn[2]) return 2;
				// Without a chest piece, a hit low enough on the body can still land on leggings.
				return (worn[1] && hitH < LEGGINGS_TO) ? 1 : SKIN;
			default:
				// A hit on the leg box goes to boots when they are worn and the entry is below
				// BOOTS_TO, otherwise to leggings or skin.
				if (worn[0] && hitH < BOOTS_TO) return 0;
				return worn[1] ? 1 : SKIN;
		}
	}
}
