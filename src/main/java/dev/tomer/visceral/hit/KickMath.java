/*
 * Pure kick arithmetic with no game state. `throwSpeed` combines damage, airborne state and the
 * two keep factors for body size and armour. `throwFloors` and `seconds` then decide whether the
 * throw floors the target and for how long, and `motion` turns the speed into a velocity vector.
 */
package dev.tomer.visceral.hit;

/// How fast a kick throws a body, whether it floors it, and for how long.
public final class KickMath {
	/// Throw speed of a zero-damage kick.
	static final double BASE_SPEED = 0.5;
	/// Throw speed added per point of damage.
	static final double PER_DAMAGE = 0.07;
	/// Damage above this adds nothing.
	static final double DAMAGE_CAP = 20;
	/// Multiplier on the throw when airborne.
	public static final double JUMP_BONUS = 1.3;
	/// The share of the throw that full armour (20 points) takes away.
	public static final double ARMOUR_TAKES = 0.15;
	/// The fastest a kick is ever thrown.
	public static final double MAX_SPEED = 2.5;
	/// The slowest throw that floors its target.
	public static final double MIN_FLOOR_SPEED = 0.3;

	private KickMath() {}

	/// Whether the blow floors its target: always when airborne, otherwise only at `strongDamage` or more.
	public static boolean floors(final boolean airborne, final double damage, final double strongDamage) {
		// A non-finite damage value floors the target only when it is airborne.
		return airborne || Double.isFinite(damage) && damage >= strongDamage;
	}

	/// What the armour keeps of the throw: `1` with none, down to `1 − ARMOUR_TAKES` at twenty points.
	/// Non-finite values read as no armour.
	public static double armourKeeps(final double armourPoints) {
		// Example: 10 armour points give a share of 0.5, so the throw keeps 1 − 0.075 = 0.925.
		final double share = Double.isFinite(armourPoints) ? Math.max(0, Math.min(1, armourPoints / 20.0)) : 0.0;
		return 1.0 - ARMOUR_TAKES * share;
	}

	/// What a body's size keeps of the throw: `1 / √size`, clamped to `[0.15, 1.5]`. A non-finite or non-positive
	/// size reads as `1`.
	public static double weightKeeps(final double size) {
		final double s = Double.isFinite(size) && size > 0 ? size : 1.0;
		// Example: size 4 keeps 0.5. Size 0.25 would keep 2, which is clamped to 1.5.
		return Math.max(0.15, Math.min(1.5, 1.0 / Math.sqrt(s)));
	}

	/// How fast a kick throws, capped at {@link #MAX_SPEED}. The strength multiplies last, before the cap.
	public static double throwSpeed(
			final double damage,
			final boolean airborne,
			final double size,
			final double armourPoints,
			final double strength) {
		final double d = Double.isFinite(damage) ? Math.max(0, Math.min(DAMAGE_CAP, damage)) : 0.0;
		final double s = Double.isFinite(strength) ? Math.max(0, strength) : 1.0;
		// Example: damage 10 on the ground, with size 1, no armour and strength 1, gives 0.5 + 0.7
		// = 1.2. The same kick airborne gives 1.56.
		final double speed = (BASE_SPEED + PER_DAMAGE * d) * (airborne ? JUMP_BONUS : 1.0) * weightKeeps(size)
				* armourKeeps(armourPoints) * s;
		return Math.min(MAX_SPEED, speed);
	}

	/// Whether a throw at this speed floors whatever it reached.
	public static boolean throwFloors(final double speed) {
		return speed >= MIN_FLOOR_SPEED;
	}

	/// `{vx, vy, vz}` for a kick thrown along `(dx, dz)` — or along `(fx, fz)` when that has no length, and along
	/// `+z` when neither has.
	public static double[] motion(
			final double dx,
			final double dz,
			final double fx,
			final double fz,
			final double speed,
			final boolean airborne) {
		double x = dx;
		double z = dz;
		double flat = Math.sqrt(x * x + z * z);
		// The negated comparison also treats NaN lengths as zero, so NaN inputs fall through to
		// the next direction.
		if (!(flat > 1.0E-4)) {
			x = fx;
			z = fz;
			flat = Math.sqrt(x * x + z * z);
		}
		if (!(flat > 1.0E-4)) {
			x = 0;
			z = 1;
			flat = 1;
		}
		// Upward part of the throw: a share of the speed, larger when airborne, capped at 0.45.
		final double lift = Math.min(0.45, speed * (airborne ? 0.35 : 0.25));
		return new double[]{
				x / flat * speed, lift, z / flat * speed};
	}

	/// How long a floored body stays down, ramping from `min` to `max` as the speed rises from
	/// {@link #MIN_FLOOR_SPEED} over the next 1.2.
	public static double seconds(final double speed, final double min, final double max) {
		// Bounds given in the wrong order are swapped instead of producing a reversed ramp.
		final double lo = Math.min(min, max);
		final double hi = Math.max(min, max);
		// Example: speed 0.9 gives (0.9 − 0.3) / 1.2 = 0.5, which lands halfway between the
		// bounds.
		final double over = Math.max(0, Math.min(1, (speed - MIN_FLOOR_SPEED) / 1.2));
		return lo + (hi - lo) * over;
	}
}
