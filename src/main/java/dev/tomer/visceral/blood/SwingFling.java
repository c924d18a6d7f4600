/*
 * Turns the blood on a blade into drops thrown off by a swing. count weighs each mark's visible
 * blood by its wetness to choose how many drops leave. thinned takes that many doses off the
 * wettest marks and reports which mark each drop came from. vanilla and alongTip then build each
 * drop's start point and velocity, the first on a fixed curve from the view angles and the second
 * from where the blade's base and tip were before and after the move. The vector helpers work on
 * plain double[3] arrays, and each drop builder seeds its own Random from the caller's seed, so
 * the same inputs always give the same drops.
 */
package dev.tomer.visceral.blood;

import dev.tomer.visceral.combat.WeaponBloodMath;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * How the blood on a blade leaves it on a swing. All of this is pure maths, no game classes, so
 * the arc, the thinning and the spread behave the same everywhere and can be tested without a game
 * running.
 *
 * <ul>
 *   <li>A swing takes {@value #SWING_TICKS} ticks.</li>
 *   <li>The hand moves along a curve between two directions rather than in a straight line.
 *       {@link #arc} builds that curve so the drops leave along it.</li>
 * </ul>
 *
 * <p>Only wet marks can be flung ({@link #WET_FOR}); each drop thins the blade by {@link #TAKE},
 * and {@link #count} reads how much is left to fling.
 */
public final class SwingFling {

	/** A swing, in ticks. */
	public static final int SWING_TICKS = 6;

	/** Amount taken off the wettest mark for each drop flung. */
	public static final float TAKE = 0.12F;

	/** The most drops that leave the blade on one swing. */
	public static final int MOST = 4;

	/** Below this much flingable blood nothing is flung. */
	public static final float LEAST = 0.06F;

	/** Base stain strength of a flung drop. */
	public static final float STAIN = 0.24F;

	/** Size of a flung drop. */
	public static final float SIZE = 0.8F;

	/** Shortest distance the tip must travel for anything to be flung along it. */
	public static final double MIN_SPEED = 0.18;

	/** Fastest a drop leaves the blade. */
	public static final double MAX_DROP_SPEED = 0.2;

	/** How long a mark stays wet enough to fling, counted from when it got wet. */
	public static final double WET_FOR              = 900.0;
	/**
	 * KEEP plus a random part of up to KEEP_MORE is the share of a blade point's travel that
	 * alongTip turns into drop velocity. SCATTER is the Gaussian spread that both drop builders
	 * add to each velocity axis.
	 */
	static final        double KEEP      = 0.30;
	static final        double KEEP_MORE = 0.15;
	static final        double SCATTER   = 0.015;

	private SwingFling() {}

	// -----------------------------------------------------------------------------------
	//  what can leave the blade now
	// -----------------------------------------------------------------------------------

	/** How wet a mark is. A mark dries out and stops being flingable entirely. */
	public static float wetness(WeaponBloodMath.Mark m, long now) {
		// Age is clamped at zero, so a mark whose wet time lies after now counts as fully wet.
		// Wetness falls as the square of the remaining share: at age 450 of 900, w is 0.5 and the
		// result is 0.25, and from age 900 on it is 0.
		double age = Math.max(0, now - m.wet);
		if (age >= WET_FOR) return 0;
		double w = 1.0 - age / WET_FOR;
		return (float) (w * w);
	}

	public static float flingable(WeaponBloodMath.Mark m, long now) {
		// Visible amount scaled by wetness, so a thick but old mark gives little and a dried one
		// gives nothing.
		return WeaponBloodMath.visible(m, now) * wetness(m, now);
	}

	/** Total flingable blood over a set of marks. */
	public static float flingable(List<WeaponBloodMath.Mark> marks, long now) {
		float sum = 0;
		for (WeaponBloodMath.Mark m : marks) sum += flingable(m, now);
		return sum;
	}

	/** How many drops leave the blade on a swing, given how much is there. */
	public static int count(List<WeaponBloodMath.Mark> marks, long now, Random r) {
		// An empty list sums to 0, so it gives no drops. Otherwise the count is 1, plus 2.2 per
		// unit of flingable blood, plus a random part under 1, floored and held to 1..MOST. For
		// 0.5 flingable, n lies in 2.1..3.1, giving 2 or 3 drops. From about 1.37 on (3 / 2.2),
		// the result is always MOST.
		float wet = flingable(marks, now);
		if (wet < LEAST) return 0;
		double n = 1 + wet * 2.2 + r.nextDouble();
		return (int) Math.max(1, Math.min(MOST, Math.floor(n)));
	}

	/**
	 * Thins the blade out after a swing. Returns the set that is LEFT.
	 *
	 * <p>The marks are copied at their current visible amount. For each of the {@code n} drops the
	 * wettest mark loses {@link #TAKE}, and a copy of it is stored in {@code from} (or null when
	 * nothing was wet enough). Marks left below 0.05 are dropped.
	 */
	public static List<WeaponBloodMath.Mark> thinned(List<WeaponBloodMath.Mark> marks, int n,
			long now, WeaponBloodMath.Mark[] from) {

		List<WeaponBloodMath.Mark> out = new ArrayList<>(marks.size());
		for (WeaponBloodMath.Mark m : marks) {
			// Each copy's amount becomes the visible amount at now and its stamp becomes now, so
			// the takes below work on what is visible at this moment.
			WeaponBloodMath.Mark c = m.copy();
			c.amount = WeaponBloodMath.visible(m, now);
			c.stamp = now;
			out.add(c);
		}

		// Each drop rescans for the mark with the highest amount times wetness, so repeated drops
		// keep coming from one mark until another overtakes it. Example: a single fresh mark of
		// 0.30 with n = 2 goes to 0.18, then to 0.06, and is kept because 0.06 is at least 0.05.
		for (int i = 0; i < n; i++) {
			WeaponBloodMath.Mark best = null;
			float most = 0;
			for (WeaponBloodMath.Mark m : out) {
				float f = m.amount * wetness(m, now);
				if (f > most) { most = f; best = m; }
			}
			// When nothing is wet enough, that slot in from is set to null so the caller can tell
			// the drop had no source. Drops past from's length are still taken but not recorded.
			if (best == null || most < 0.01F) {
				if (i < from.length) from[i] = null;
				continue;
			}
			if (i < from.length) {
				// The copy is made before the amount drops, so it records the mark as it was when
				// the drop left.
				from[i] = best.copy();
			}
			best.amount = Math.max(0F, best.amount - TAKE);
		}

		// Written as a negated >= so that a NaN amount is removed as well.
		out.removeIf(m -> !(m.amount >= 0.05F));
		return out;
	}

	// -----------------------------------------------------------------------------------
	//  vectors, hand rolled, so this file needs no game classes
	// -----------------------------------------------------------------------------------

	static double[] v(double x, double y, double z) { return new double[]{x, y, z}; }
	/**
	 * Returns a + b*k as a new array and leaves both inputs unchanged.
	 */
	static double[] add(double[] a, double[] b, double k) {
		return v(a[0] + b[0] * k, a[1] + b[1] * k, a[2] + b[2] * k);
	}
	static double[] norm(double[] a) {
		double l = Math.sqrt(a[0]*a[0] + a[1]*a[1] + a[2]*a[2]);
		// A near-zero vector normalises to the zero vector instead of dividing by a tiny length.
		return l < 1e-9 ? v(0, 0, 0) : v(a[0]/l, a[1]/l, a[2]/l);
	}
	static double dot(double[] a, double[] b) { return a[0]*b[0] + a[1]*b[1] + a[2]*b[2]; }

	/** Unit vector a yaw/pitch points in, the way the game turns one into a direction. */
	public static double[] look(double yawDeg, double pitchDeg) {
		double yaw = Math.toRadians(yawDeg), p = Math.toRadians(pitchDeg);
		// Yaw 0 and pitch 0 give (0, 0, 1), and yaw 90 gives (-1, 0, 0). Positive pitch points
		// down.
		return v(-Math.sin(yaw) * Math.cos(p), -Math.sin(p), Math.cos(yaw) * Math.cos(p));
	}

	/** The horizontal right-hand axis, at 90 degrees to the look direction. */
	public static double[] right(double yawDeg) {
		double yaw = Math.toRadians(yawDeg);
		// Yaw 0 gives (-1, 0, 0). This axis is perpendicular to look for every yaw and pitch: its
		// y part is 0 and the sine-cosine products cancel in the dot product.
		return v(-Math.cos(yaw), 0, -Math.sin(yaw));
	}

	// -----------------------------------------------------------------------------------
	//  the arc
	// -----------------------------------------------------------------------------------

	/**
	 * The two ends of a swing curve, as unit directions from the shoulder.
	 *
	 * <p>side = +1 for the right hand, -1 for the left; 0.8 wide and 0.6 up at the start, 0.65 wide
	 * on the other side and 0.6 down at the end. Interpolating between them on the sphere is what
	 * makes it a curve rather than a straight line.
	 */
	public static double[][] arc(double yawDeg, double pitchDeg, boolean rightHand) {
		double[] f = look(yawDeg, pitchDeg);
		double[] r = right(yawDeg);
		// u is right crossed with forward, the view's up axis. At yaw 0 and pitch 0, (-1, 0, 0) x
		// (0, 0, 1) gives (0, 1, 0).
		double[] u = norm(v(r[1] * f[2] - r[2] * f[1], r[2] * f[0] - r[0] * f[2],
		                    r[0] * f[1] - r[1] * f[0]));
		// The sign mirrors the arc, so a left hand winds up on its own side and follows through to
		// the other.
		double side = rightHand ? 1.0 : -1.0;

		// start: wound up, high on the swinging side.
		double[] start = norm(add(add(f, r, 0.80 * side), u, 0.60));
		// end: the follow through, low on the other side.
		double[] end   = norm(add(add(f, r, -0.65 * side), u, -0.60));
		// Both ends are normalised to unit length, which slerp relies on.
		return new double[][]{start, end};
	}

	/** Spherical interpolation between two unit directions. */
	static double[] slerp(double[] a, double[] b, double t) {
		// The dot product is clamped to [-1, 1] so that rounding cannot push acos out of its
		// domain and give NaN.
		double c = Math.max(-1.0, Math.min(1.0, dot(a, b)));
		double th = Math.acos(c);
		// Nearly equal ends return a copy of a, which avoids dividing by a sine near zero.
		if (th < 1.0e-6) return a.clone();
		double s = Math.sin(th);
		double ka = Math.sin((1 - t) * th) / s;
		double kb = Math.sin(t * th) / s;
		return v(a[0]*ka + b[0]*kb, a[1]*ka + b[1]*kb, a[2]*ka + b[2]*kb);
	}

	/** Tangent of the curve at t - which way the hand is moving, and so which way the drop leaves. */
	static double[] tangent(double[] a, double[] b, double t) {
		// A central difference over 0.02 of the curve. Near the ends t is clamped to 0..1, so the
		// difference becomes one-sided there.
		double[] p0 = slerp(a, b, Math.max(0, t - 0.01));
		double[] p1 = slerp(a, b, Math.min(1, t + 0.01));
		return norm(v(p1[0] - p0[0], p1[1] - p0[1], p1[2] - p0[2]));
	}

	/**
	 * The angle in radians between two unit vectors, with the same clamp as slerp.
	 */
	static double angle(double[] a, double[] b) {
		return Math.acos(Math.max(-1.0, Math.min(1.0, dot(a, b))));
	}

	// -----------------------------------------------------------------------------------
	//  where vanilla drops come from
	// -----------------------------------------------------------------------------------

	/**
	 * The drops a vanilla swing flings.
	 *
	 * <p>Each drop leaves from a random point late in the arc and a random way down the blade,
	 * moving along the arc at the speed that part of the blade has, pushed a little outwards,
	 * with some scatter and a slight lift. The speed is capped at {@link #MAX_DROP_SPEED}.
	 *
	 * @param sx     the shoulder, x
	 * @param sy     the shoulder, y
	 * @param sz     the shoulder, z
	 * @param reach  blocks the blade reaches
	 */
	public static List<SprayPlan.Drop> vanilla(long seed,
	                                           double sx, double sy, double sz,
	                                           double yawDeg, double pitchDeg, boolean rightHand,
	                                           double reach, int n) {

		List<SprayPlan.Drop> out = new ArrayList<>(n);
		// The seed is mixed with a fixed multiplier and offset. alongTip uses a different offset,
		// so the same seed gives the two builders different streams.
		Random r = new Random(seed * 0x9E3779B97F4A7C55L + 0x1234567L);

		double[][] arc = arc(yawDeg, pitchDeg, rightHand);
		double sweep = angle(arc[0], arc[1]);          // how far the hand goes, in radians

		// Tip speed along the arc, per tick.
		double tipSpeed = reach * sweep / 3.96;

		for (int i = 0; i < n; i++) {
			double t = 0.35 + r.nextDouble() * 0.6;    // late in the swing, never right at the start
			// out1 is the direction from the shoulder at point t on the curve, and way is the
			// direction the hand is moving there.
			double[] out1 = slerp(arc[0], arc[1], t);
			double[] way  = tangent(arc[0], arc[1], t);

			// Where it leaves: how far down the blade this one sits, and the speed that far along carries.
			double along = reach * (0.62 + r.nextDouble() * 0.38);
			// A drop's share of tip speed grows with how far out it sits (along/reach is 0.62..1)
			// and is then scaled by a random 0.30..0.45. Example: tipSpeed 0.4, along/reach 0.8
			// and factor 0.35 give 0.112, under the cap of 0.2.
			double speed = Math.min(MAX_DROP_SPEED, tipSpeed * along / reach * (0.30 + r.nextDouble() * 0.15));

			// The drop starts along blocks out from the shoulder, in the direction of the arc at
			// t.
			double[] p = add(v(sx, sy, sz), out1, along);

			// Velocity: along the arc, a little out from it, scatter and a tiny lift.
			double[] vel = v(0, 0, 0);
			// The velocity is the tangent at speed, plus 18% of speed outward along the arc
			// direction, plus Gaussian scatter on each axis and 0.01 upward.
			vel = add(vel, way,  speed);
			vel = add(vel, out1, speed * 0.18);
			vel = v(vel[0] + r.nextGaussian() * SCATTER,
			        vel[1] + r.nextGaussian() * SCATTER + 0.01,
			        vel[2] + r.nextGaussian() * SCATTER);

			// t lies in 0.35..0.95, so the tick rounds to 2..5 (0.35 times 5 is 1.75, which rounds
			// to 2).
			int tick = (int) Math.round(t * 5.0);
			// Stain is STAIN times a random 0.75..1.25, so roughly 0.18..0.30.
			float stain = (float) (STAIN * (0.75 + r.nextDouble() * 0.5));
			out.add(new SprayPlan.Drop(p[0], p[1], p[2], vel[0], vel[1], vel[2],
			                           stain, SIZE, 0, tick));
		}
		return out;
	}

	/**
	 * Drops for the part of the blade the swing actually covers, given the blade's base and tip
	 * before and after the movement.
	 *
	 * <p>Nothing is flung when the tip moved less than {@link #MIN_SPEED}. Otherwise each drop
	 * leaves from the outer part of the blade, moving with a share of the distance that point
	 * travelled, capped at {@link #MAX_DROP_SPEED}, pushed a little along the blade towards the tip.
	 */
	public static List<SprayPlan.Drop> alongTip(long seed, double[] t0, double[] tipFrom, double[] t1,
	                                            double[] tipTo, int n) {
		List<SprayPlan.Drop> out = new ArrayList<>(n);
		double[] span = v(tipTo[0] - tipFrom[0], tipTo[1] - tipFrom[1], tipTo[2] - tipFrom[2]);
		// Returns the empty list when the tip moved less than 0.18 or no drops are asked for.
		if (Math.sqrt(dot(span, span)) < MIN_SPEED || n <= 0) return out;
		Random r = new Random(seed * 0x9E3779B97F4A7C55L + 0x7654321L);

		// Along the blade, from the base to the tip.
		double[] way = norm(v(tipTo[0] - t1[0], tipTo[1] - t1[1], tipTo[2] - t1[2]));
		for (int i = 0; i < n; i++) {
			// s picks a point 55%..100% of the way from base to tip. p is that point after the
			// move and p0 the same point before it, so w is how far that point travelled.
			double s = 0.55 + r.nextDouble() * 0.45;
			double[] p = v(t1[0] + (tipTo[0] - t1[0]) * s, t1[1] + (tipTo[1] - t1[1]) * s,
			               t1[2] + (tipTo[2] - t1[2]) * s);
			double[] p0 = v(t0[0] + (tipFrom[0] - t0[0]) * s, t0[1] + (tipFrom[1] - t0[1]) * s,
			                t0[2] + (tipFrom[2] - t0[2]) * s);
			double[] w = v(p[0] - p0[0], p[1] - p0[1], p[2] - p0[2]);
			double sp = Math.sqrt(dot(w, w));
			// keep is a random 0.30..0.45 share of the travel, but never more than MAX_DROP_SPEED
			// / sp, so w times keep is never longer than MAX_DROP_SPEED. Example: sp 1.0 with a
			// draw of 0.35 gives keep 0.2 and speed 0.2, while sp 0.4 gives keep 0.35 and speed
			// 0.14. A point that did not move gets zero velocity from w.
			double keep = Math.min(KEEP + r.nextDouble() * KEEP_MORE, sp > 1e-9 ? MAX_DROP_SPEED / sp : 1.0);
			double[] vel = v(w[0] * keep, w[1] * keep, w[2] * keep);
			// Adds 18% of that speed along the blade toward the tip, then scatter and a 0.01 lift,
			// as in vanilla.
			vel = add(vel, way, sp * keep * 0.18);
			vel = v(vel[0] + r.nextGaussian() * SCATTER, vel[1] + r.nextGaussian() * SCATTER + 0.01,
			        vel[2] + r.nextGaussian() * SCATTER);
			float stain = (float) (STAIN * (0.75 + r.nextDouble() * 0.5));
			// Every drop here leaves at tick 0.
			out.add(new SprayPlan.Drop(p[0], p[1], p[2], vel[0], vel[1], vel[2], stain, SIZE, 0, 0));
		}
		return out;
	}
}
