/*
 * Models blood leaving a body as drops moved by simple per-tick physics, and supplies the geometry
 * around it: where a segment enters a box, the closest approach of two segments, and conversion of
 * points and directions between world space and a body frame turned by yaw. spray builds Drop
 * objects, and their step and ticksToFall both use GRAVITY and DRAG. The severity functions reduce
 * a blow and a force to one number, and wound size, run, amount, blast wound count and sample
 * budget are all derived from it. Everything is static and keeps no state; the only randomness
 * comes from the Random passed to spray.
 */
package dev.tomer.visceral.blood;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * What the blood does once it leaves the body — pure, so the airborne dynamics
 * and the slash geometry can be tested without a running world.
 *
 * <p>A spray is born from a wound (a speed, a direction, a cone and a size),
 * and segments are tested against boxes and against each other. Both are
 * plain vector arithmetic.</p>
 */
public final class DropMath {

	/** Per-tick gravity, drag and the flight limits a drop is stepped with. */
	public static final double GRAVITY = 0.044;
	/**
	 * Drag multiplies every velocity component once per tick, after the move; a horizontal speed
	 * of 0.2 becomes 0.197 after one step.
	 */
	public static final double DRAG = 0.985;
	public static final int STEPS = 56;
	public static final int MAX_FLIGHT = 400;

	public static final float WOUND_SPEED = 0.1F;

	/**
	 * Only static members, so the class is never instantiated.
	 */
	private DropMath() {
	}

	/**
	 * One mutable drop, with its position and its velocity in blocks per tick; step advances it in
	 * place.
	 */
	public static final class Drop {
		public double x, y, z, vx, vy, vz;
		public float size;
		public float amount = 0.75F;
		public int delay;

		public Drop(double x, double y, double z, double vx, double vy, double vz, float size) {
			this.x = x; this.y = y; this.z = z;
			this.vx = vx; this.vy = vy; this.vz = vz;
			this.size = size;
		}

		public double speed() {
			return Math.sqrt(vx * vx + vy * vy + vz * vz);
		}

		/** One tick: gravity, move, then drag. */
		public void step() {
			// Gravity is applied before the move, so even a drop at rest moves down 0.044 on its
			// first tick.
			vy -= GRAVITY;
			x += vx;
			y += vy;
			z += vz;
			// Drag comes after the move, so this tick's displacement uses the velocity before
			// damping.
			vx *= DRAG;
			vy *= DRAG;
			vz *= DRAG;
		}

		/** How many ticks until it has fallen {@code height} below where it
		 * starts while moving down, or {@code limit} if it never does in time. */
		public int ticksToFall(double height, int limit) {
			// Steps a copy, so asking does not advance this drop.
			Drop d = new Drop(x, y, z, vx, vy, vz, size);
			double below = y - height;
			for (int t = 1; t <= limit; t++) {
				d.step();
				// The vy < 0 test stops a rising drop from counting. For a drop at rest with
				// height 0, tick 1 gives y = start - 0.044 and vy about -0.0433, so it returns 1.
				if (d.y <= below && d.vy < 0) return t;
			}
			// The same value comes back when the drop first reaches the depth on the last tick
			// checked, and a limit of 0 or less returns at once without stepping.
			return limit;
		}
	}

	/**
	 * Picks how spray bends each forward drop; PIERCE leaves the strike direction as it is.
	 */
	public enum Shape {BLADE, CHOP, BLUNT, PIERCE, BURST}

	/**
	 * Drops born from a wound, flung along the strike.
	 *
	 * @param dx,dy,dz strike direction (need not be unit length; a dead one falls back to up)
	 * @param strength  the swing — drives speed, cone and size
	 * @param count     how many drops fly with the blow
	 * @param backward  how many leak the other way
	 */
	public static List<Drop> spray(Random r, double x, double y, double z,
								   double dx, double dy, double dz,
								   double strength, Shape shape,
								   int count, int backward) {
		// Holds count forward drops followed by backward drops. A negative total makes the
		// ArrayList constructor throw, while a negative count or backward alone just skips its
		// loop.
		List<Drop> out = new ArrayList<>(count + backward);

		double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
		// The negated test also catches NaN, since every comparison with NaN is false. A zero,
		// tiny or non-finite direction therefore becomes straight up.
		if (!(len > 1.0e-6) || !Double.isFinite(len)) {
			dx = 0; dy = 1; dz = 0; len = 1;
		}
		dx /= len; dy /= len; dz /= len;

		double s = Math.max(0, Math.min(30, strength));
		// Strength is clamped to 0..30. s = 0 gives speed 0.08 and cone 0.45, and s = 10 gives
		// speed 0.38 and cone about 0.173.
		double speed = 0.08 + 0.03 * s;
		/* the cone narrows as the blow gets stronger, so a hard swing is a
		 * streak and a weak one a fan */
		double cone = 0.45 / (1.0 + s / 10.0 * 1.6);
		// Extra upward speed that shrinks as the blow gets stronger: 0.11 at s = 0, 0.08 at s = 5,
		// about 0.059 at s = 30.
		double lift = 0.05 + 0.06 / (1.0 + s / 5.0);

		/* a perpendicular to the strike, to spread the fan across */
		double sx = -dz, sz = dx;
		// (-dz, dx) is the horizontal strike direction turned a quarter turn. For a vertical
		// strike it has no length, so the x axis is used instead.
		double sl = Math.sqrt(sx * sx + sz * sz);
		if (sl < 1.0e-4) {sx = 1;
			sz = 0;
			sl = 1;}
		sx /= sl;
		sz /= sl;
		// A random flip lets the fan spread to either side of the strike.
		if (r.nextBoolean()) {sx = -sx;
			sz = -sz;}

		for (int i = 0; i < count; i++) {
			double ax = dx, ay = dy, az = dz;
			// Each drop gets between 0.4 and 1.3 times the base speed.
			double sp = speed * (0.4 + r.nextDouble() * 0.9);

			switch (shape) {
				case BLADE -> {
					/* a pull across the surface fans wide rather than forward */
					if (i % 3 != 2) {
						// Drops 0 and 1 of every three head mostly along the perpendicular, keep
						// 40% of the strike direction and go 10% faster. Every third drop keeps
						// the strike direction at half speed.
						ax = sx + dx * 0.4;
						ay = dy * 0.4;
						az = sz + dz * 0.4;
						sp *= 1.1;
					} else {sp *= 0.5;}
				}
				case CHOP -> {
					/* it goes up and out, as chopped things do */
					ay += 0.35;
					// Adding 0.35 before normalising tilts a horizontal strike up by about 19
					// degrees.
					sp *= 1.3;
				}
				case BLUNT -> {
					// Slower, with Gaussian scatter; the vertical part is taken as an absolute
					// value, so it only ever pushes upward.
					sp *= 0.6;
					ax += r.nextGaussian() * 0.6;
					ay += Math.abs(r.nextGaussian()) * 0.5;
					az += r.nextGaussian() * 0.6;
				}
				case BURST -> {
					/* everywhere, with an upward bias */
					ax = r.nextGaussian();
					// The strike direction is ignored entirely. The 0.3 added to an absolute value
					// keeps every burst drop's direction pointing upward.
					ay = Math.abs(r.nextGaussian()) + 0.3;
					az = r.nextGaussian();
				}
				case PIERCE -> {
				}
			}

			// The floor prevents division by zero when the random components cancel out.
			double al = Math.max(1.0e-6, Math.sqrt(ax * ax + ay * ay + az * az));
			// Jitter grows with the drop's speed but is worked out from no less than 0.08. With
			// cone 0.45 and sp 0.05, c = 0.036.
			double c = cone * Math.max(sp, 0.08);
			double vx = ax / al * sp + r.nextGaussian() * c;
			// Vertical speed gets 0.5 to 1.5 times the lift and only half of the sideways jitter.
			double vy = ay / al * sp + lift * (0.5 + r.nextDouble()) + r.nextGaussian() * c * 0.5;
			double vz = az / al * sp + r.nextGaussian() * c;

			// The base size is 0.7 to 2.0, less up to 0.4 for strength. At s = 12 it loses 0.2,
			// and from s = 24 it loses the full 0.4, giving sizes of 0.3 to 1.6.
			float size = (float) (0.7 + r.nextDouble() * 1.3 - Math.min(0.4, s / 60.0));
			out.add(new Drop(x, y, z, vx, vy, vz, size));
		}

		// Leaks against the strike at 0.08 to 0.18 plus 0.004 per unit of strength, with a small
		// upward push and a size of 0.5 to 1.1.
		for (int i = 0; i < backward; i++) {
			double sp = 0.08 + r.nextDouble() * 0.1 + s * 0.004;
			double vx = -dx * sp + r.nextGaussian() * 0.04;
			double vy = -dy * sp + 0.03 + r.nextDouble() * 0.05;
			double vz = -dz * sp + r.nextGaussian() * 0.04;
			out.add(new Drop(x, y, z, vx, vy, vz, (float) (0.5 + r.nextDouble() * 0.6)));
		}

		return out;
	}

	/**
	 * The first point where a segment enters an axis-aligned box, or -1.
	 *
	 * <p>A segment that starts inside the box does not enter it and gives -1.</p>
	 */
	public static double enter(double minX, double minY, double minZ,
							   double maxX, double maxY, double maxZ,
							   double ax, double ay, double az,
							   double bx, double by, double bz) {
		// The test is strict, so a start exactly on a face counts as outside and can return 0.
		if (ax > minX && ax < maxX && ay > minY && ay < maxY && az > minZ && az < maxZ) return -1;

		// Slab method: t runs along a + t(b - a), and [t0, t1] is narrowed one axis at a time.
		// Starting t1 at 1 excludes boxes beyond b.
		double t0 = 0, t1 = 1;
		double[] a = {ax, ay, az};
		double[] d = {bx - ax, by - ay, bz - az};
		double[] lo = {minX, minY, minZ};
		double[] hi = {maxX, maxY, maxZ};

		for (int k = 0; k < 3; k++) {
			// The segment is parallel to this axis's slab. It is either inside it all along or
			// never; the bounds are inclusive.
			if (Math.abs(d[k]) < 1.0e-12) {
				if (a[k] < lo[k] || a[k] > hi[k]) return -1;
				continue;
			}
			double ta = (lo[k] - a[k]) / d[k];
			double tb = (hi[k] - a[k]) / d[k];
			// Puts the near plane first when the segment runs toward decreasing values.
			if (ta > tb) {double tmp = ta;
				ta = tb;
				tb = tmp;}
			t0 = Math.max(t0, ta);
			t1 = Math.min(t1, tb);
			if (t0 > t1) return -1;
		}
		// A fraction from a to b. With the unit box, a = (-1, .5, .5) and b = (1, .5, .5), the x
		// slab gives [0.5, 1] and y and z pass, so the result is 0.5, the point (0, .5, .5).
		return t0;
	}

	/**
	 * The closest approach of segment a–b and segment p–q:
	 * {@code {distance, tOnPQ, tOnAB}}.
	 */
	public static double[] nearest(double ax, double ay, double az, double bx, double by, double bz,
								   double px, double py, double pz, double qx, double qy, double qz) {
		// u and v are the directions of the two segments and w runs from p to a. a and c are their
		// squared lengths; b, d and e are the dot products used by the closest-point equations.
		double ux = bx - ax, uy = by - ay, uz = bz - az;
		double vx = qx - px, vy = qy - py, vz = qz - pz;
		double wx = ax - px, wy = ay - py, wz = az - pz;
		double a = ux * ux + uy * uy + uz * uz;
		double b = ux * vx + uy * vy + uz * vz;
		double c = vx * vx + vy * vy + vz * vz;
		double d = ux * wx + uy * wy + uz * wz;
		double e = vx * wx + vy * wy + vz * wz;

		double eps = 1.0e-12;
		double s, t;
		// Both segments are points, so the distance is simply between a and p.
		if (a <= eps && c <= eps) {
			s = 0;
			t = 0;
		} else if (a <= eps) {
			s = 0;
			t = clamp01(e / c);
		} else if (c <= eps) {
			t = 0;
			s = clamp01(-d / a);
		} else {
			// den is zero for parallel segments. s is then pinned at 0 and t follows from it.
			double den = a * c - b * b;
			s = den > eps ? clamp01((b * e - c * d) / den) : 0;
			// If t falls outside PQ it is clamped to that end, and s is worked out again against
			// that endpoint.
			t = (b * s + e) / c;
			if (t < 0) {
				t = 0;
				s = clamp01(-d / a);
			} else if (t > 1) {
				t = 1;
				s = clamp01((b - d) / a);
			}
		}

		double cx = ax + ux * s - (px + vx * t);
		double cy = ay + uy * s - (py + vy * t);
		double cz = az + uz * s - (pz + vz * t);
		// The order is distance, then the PQ parameter, then the AB parameter.
		return new double[] {Math.sqrt(cx * cx + cy * cy + cz * cz), t, s};
	}

	/**
	 * Where a point sits on a body, in the body's own frame: height as a
	 * fraction of the body's height, side and depth in half-widths, so the
	 * surface sits at one unit out.
	 *
	 * <p>The body's yaw is taken explicitly, so the frame turns with the body.</p>
	 */
	public static double[] toBody(double px, double py, double pz, double fx, double fy, double fz,
								  double width, double height, double yawDeg) {
		// Forward is (-sin, cos) and right is (-cos, -sin) in x and z. At yaw 0, forward is +z and
		// right is -x.
		double yaw = Math.toRadians(yawDeg);
		double fwdX = -Math.sin(yaw), fwdZ = Math.cos(yaw);
		double rightX = -Math.cos(yaw), rightZ = -Math.sin(yaw);

		double dx = px - fx, dz = pz - fz;
		// The floors keep a tiny or zero width or height from blowing up the division.
		double half = Math.max(0.05, width * 0.5);
		double h = (py - fy) / Math.max(0.1, height);
		double side = -(dx * rightX + dz * rightZ) / half;   // negative = right
		// At yaw 0 with width 0.6, a point 0.3 blocks in front (dz = 0.3) gives depth -1 and side
		// 0, which is the front surface.
		double depth = -(dx * fwdX + dz * fwdZ) / half;      // negative = in front
		return new double[] {h, side, depth};
	}

	/**
	 * A world direction expressed in the body's frame, and back again.
	 *
	 * <p>Positions get {@link #toBody}; a direction is carried across the same
	 * way, without the scaling.</p>
	 */
	public static double[] dirToBody(double vx, double vy, double vz, double yawDeg) {
		double yaw = Math.toRadians(yawDeg);
		double fwdX = -Math.sin(yaw), fwdZ = Math.cos(yaw);
		double rightX = -Math.cos(yaw), rightZ = -Math.sin(yaw);
		/* matches toBody's sign convention: negative side is the right */
		return new double[] {-(vx * rightX + vz * rightZ), vy, -(vx * fwdX + vz * fwdZ)};
	}

	/** The inverse of {@link #dirToBody}. */
	public static double[] dirToWorld(double side, double up, double depth, double yawDeg) {
		double yaw = Math.toRadians(yawDeg);
		double fwdX = -Math.sin(yaw), fwdZ = Math.cos(yaw);
		double rightX = -Math.cos(yaw), rightZ = -Math.sin(yaw);
		// Right and forward are orthonormal, so projecting the result back returns the inputs. At
		// yaw 0, side 1 maps to world +x.
		return new double[] {-side * rightX - depth * fwdX, up, -side * rightZ - depth * fwdZ};
	}

	// ============================================================
	//  One severity, one meaning — for the cut and the shot alike
	// ============================================================

	/**
	 * One number for how bad a wound is: the geometric mean of the damage
	 * dealt and the force, where the force never counts for less than the
	 * damage.
	 */
	public static float severity(float blow, float force) {
		// A NaN, infinite or negative blow counts as 0, and a missing force falls back to the
		// blow. Blow 4 with force 9 gives 6, while blow 9 with force 4 gives 9, since the force is
		// raised to the blow.
		float a = Float.isFinite(blow) ? Math.max(0, blow) : 0;
		float f = Float.isFinite(force) ? Math.max(a, force) : a;
		return (float) Math.sqrt(a * f);
	}

	/** A wound's size from its severity, between 0.5 and 2.5. */
	public static float woundSize(float severity) {
		// 0.5 at severity 0, reaching the 2.5 cap at about 11.1.
		return (float) Math.max(0.5, Math.min(2.5, 0.5 + 0.18 * Math.max(0, severity)));
	}

	/**
	 * How far a wound bleeds <em>along the body</em>, in sixteenths of a block.
	 *
	 * <p>Zero below severity 2, at most 10.</p>
	 */
	public static float woundRun(float severity) {
		// Severity 6 gives 3.6; the cap of 10 is reached at about 13.1.
		return (float) Math.max(0, Math.min(10, 0.9 * (severity - 2.0F)));
	}

	/** How much blood stands in a wound, where 1 is the full bead; at least 0.35. */
	public static float woundAmount(float severity) {
		// 0.35 at severity 0 and the full bead at about 10.8.
		return (float) Math.max(0.35, Math.min(1.0, 0.35 + 0.06 * Math.max(0, severity)));
	}

	/** How many separate wounds a blast of this severity makes. */
	public static int blastWounds(float severity) {
		// 1 below 4, 2 from 4 up to below 8, and 3 from 8.
		return severity >= 8 ? 3 : severity >= 4 ? 2 : 1;
	}

	/** The sampling budget for a split, between 3 and 8, scaled with how hard it was struck. */
	public static int samples(double blowSpeed) {
		// Truncated: blow speed 0 gives 3, 8 gives 5, and 20 or more gives 8.
		return (int) Math.max(3, Math.min(8, 3 + blowSpeed / 4));
	}

	/**
	 * NaN comes back unchanged, because both comparisons are false.
	 */
	private static double clamp01(double v) {
		return v < 0 ? 0 : v > 1 ? 1 : v;
	}
}
