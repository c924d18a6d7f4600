/*
 * Stateless arithmetic for belt and fan speeds, blade, saw and press strength, blade sampling, box
 * proximity and grinding leftovers. Every speed input goes through Math.abs, so the direction of
 * rotation never changes a magnitude.
 */
package dev.tomer.visceral.compat.create;

/**
 * Create's machines in numbers. Pure arithmetic that imports nothing of Create's, so it works whether or
 * not Create is present.
 */
public final class MachineMath {

	private MachineMath() {}

	/** The top speed a fan can push a body at. */
	public static final double MAX_FAN_SPEED = 12.0;

	/** Fraction of the remaining gap to the fan speed closed per tick. */
	public static final double FAN_EASE = 0.125;

	public static final float SAW_EDGE = 0.3f;

	public static final int GRIND_CHECKS = 6;

	public static final int CHECK_TICKS = 4;

	public static final int PRESS_HIT_TICKS = 120;

	/** Speed along a belt for a shaft speed of {@code rpm}; its sign is ignored. */
	public static double beltSpeed(double rpm) {
		// At 48 rpm this gives 48 / 480 * 20 = 2.0.
		return Math.abs(rpm) / 480.0 * 20.0;
	}

	/**
	 * Belt velocity along {@code (dx,dy,dz)}, scaled to {@link #beltSpeed}. Writes 3 doubles into {@code out};
	 * a zero direction gives zero.
	 */
	public static void beltVelocity(double rpm, int dx, int dy, int dz, double[] out) {
		// Direction (1,0,0) at 96 rpm has length 1 and gives (4,0,0). The 1e-9 check turns (0,0,0)
		// into a zero vector instead of dividing by zero.
		double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
		double s = len < 1e-9 ? 0 : beltSpeed(rpm) / len;
		out[0] = dx * s;
		out[1] = dy * s;
		out[2] = dz * s;
	}

	/**
	 * The air speed a fan throws at {@code distance} along a stream reaching {@code maxDistance}, capped at
	 * {@link #MAX_FAN_SPEED}.
	 */
	public static double fanSpeed(double rpm, double distance, double maxDistance) {
		double d = Math.max(0.5, distance);
		double r = Math.abs(rpm) / 512.0;
		// Per-tick strength, scaled by how far along the stream the point is, then turned to per second.
		double perTick = r / (d / Math.max(1.0, maxDistance));
		// Speed falls as distance grows. At 256 rpm, distance 4 of 8 gives 0.5 / 0.5 * 20 = 20,
		// capped to 12. At 64 rpm, distance 8 of 8 gives 2.5. Distance is floored at 0.5 and
		// maxDistance at 1.
		return Math.min(MAX_FAN_SPEED, perTick * 20.0);
	}

	/** Damage a spinning blade deals at {@code rpm}, between 1 and 10. */
	public static double bladeDamage(double rpm) {
		double s = Math.abs(rpm);
		// Three ramps capped at 2, 4 and 4: 64 rpm gives 2 + 2 + 1 = 5, 256 rpm or more reaches
		// 10, and 0 rpm is lifted to 1.
		return Math.max(1.0, Math.min(10.0, Math.min(s / 16.0, 2.0) + Math.min(s / 32.0, 4.0) + Math.min(s / 64.0, 4.0)));
	}

	/** A saw's strength multiplier at {@code rpm}, between 1 and 2.5. */
	public static double sawPower(double rpm) {
		// At 64 rpm this gives 1.5; 192 rpm and above hits the 2.5 ceiling.
		return 1.0 + Math.min(1.5, Math.abs(rpm) / 128.0);
	}

	/**
	 * Samples {@code n} points along a blade's arc around centre {@code c}, spread over {@code ±halfArc} from
	 * {@code f} in the plane perpendicular to {@code axis}. Each sample gets a base at a quarter of the
	 * radius and a tip at the full radius.
	 */
	public static void sawBlade(double[] c, double[] f, double[] axis, double radius, double halfArc, int n,
		double[][] bases, double[][] tips) {
		// u = axis × f: the second in-plane axis.
		double ux = axis[1] * f[2] - axis[2] * f[1];
		double uy = axis[2] * f[0] - axis[0] * f[2];
		double uz = axis[0] * f[1] - axis[1] * f[0];
		double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
		if (ul < 1e-9) { // f parallel to axis: fall back to up, rather than divide by zero
			ux = 0; uy = 1; uz = 0; ul = 1;
		}
		// f itself is not normalised, so sample distances scale with its length. bases and tips
		// must already have room for n entries.
		ux /= ul; uy /= ul; uz /= ul;
		for (int i = 0; i < n; i++) {
			// Angles are spread evenly from -halfArc to +halfArc inclusive: n = 3 gives -halfArc,
			// 0 and +halfArc, and n = 1 gives f's own direction.
			double t = n == 1 ? 0 : -halfArc + 2 * halfArc * i / (n - 1);
			double cos = Math.cos(t), sin = Math.sin(t);
			double dx = f[0] * cos + ux * sin;
			double dy = f[1] * cos + uy * sin;
			double dz = f[2] * cos + uz * sin;
			bases[i] = new double[] { c[0] + dx * radius * 0.25, c[1] + dy * radius * 0.25, c[2] + dz * radius * 0.25 };
			tips[i] = new double[] { c[0] + dx * radius, c[1] + dy * radius, c[2] + dz * radius };
		}
	}

	/** Whether point {@code p} is inside box {@code b} (min xyz, max xyz) inflated by {@code reach}. */
	public static boolean near(double[] b, double[] p, double reach) {
		// The comparisons are strict, so a point exactly on the inflated edge counts as outside.
		return p[0] > b[0] - reach && p[0] < b[3] + reach && p[1] > b[1] - reach && p[1] < b[4] + reach
			&& p[2] > b[2] - reach && p[2] < b[5] + reach;
	}

	/** The pull of a grinding wheel turning at {@code wheelSpeed}, capped at 1.4. */
	public static double grindPull(double wheelSpeed) {
		// A wheel speed of 60 gives 0.3 + 0.5 = 0.8; from 132 upward the pull stays at 1.4.
		return Math.min(1.4, 0.3 + Math.abs(wheelSpeed) / 120.0);
	}

	/**
	 * What falls out of a body that reaches the wheel, as an item id and a count, chosen by material, with
	 * the count scaled by volume.
	 */
	public static Object[] leftovers(String material, boolean bony, double volume) {
		// Volume 2 rounds 3.0 to size 3; any volume gives a size from 1 to 6.
		int size = (int) Math.max(1, Math.min(6, Math.round(volume * 1.5)));
		String m = material == null ? "flesh" : material;
		// Materials match by substring and the first test wins, so a name containing both bone and
		// metal drops bones. A null material counts as flesh.
		if (m.contains("bone")) return new Object[] { "minecraft:bone", size + 1 };
		// Volume 1 gives size 2 and so 3 + 4 = 7 nuggets.
		if (m.contains("metal") || m.contains("iron")) return new Object[] { "minecraft:iron_nugget", 3 + size * 2 };
		if (m.contains("slime") || m.contains("jelly") || m.contains("goo"))
			return new Object[] { "minecraft:slime_ball", Math.max(1, size / 2) };
		if (bony) return new Object[] { "minecraft:bone", size };
		return new Object[] { "minecraft:bone", 0 };
	}

	/** Damage a press deals at {@code speed}, capped at 30. */
	public static double pressDamage(double speed) {
		// A speed of 64 gives 10 + 4 = 14; speeds of 320 and above reach the 30 cap.
		return Math.min(30.0, 10.0 + Math.abs(speed) / 16.0);
	}
}
