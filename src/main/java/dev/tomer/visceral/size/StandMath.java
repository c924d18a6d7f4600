/*
 * Settles boxes that move among a giant's rotated box parts, and tracks bodies carried on them.
 * column() casts a world-vertical line through one rotated box and returns its vertical span and
 * the world normal of the top face the line leaves by. resolve() samples the mover's footprint
 * with column() to clip horizontal movement, then picks a ceiling, a walkable support or a steep
 * floor for the vertical step. carried(), turnAboutUp(), grip() and smoothed() move a held body's
 * position and facing with a part's change of pose. All methods are static and keep no state
 * between calls.
 */
package dev.tomer.visceral.size;

import dev.tomer.visceral.hit.HitShapes;

import java.util.List;

import javax.annotation.Nullable;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Standing on, walking over and being carried by a giant.
 *
 * <p>Every question about the surface — is there floor, where is it, what is its normal — is asked of the
 * giant's {@link HitShapes.WorldBox} parts at their current pose.
 */
public final class StandMath {
	public static final double STAND_SCALE = 1.5;
	/** A surface whose up-component is at least this is a floor you can stand on, not a wall. */
	public static final double MIN_TOP_COS = 0.6;
	/** Largest size, as a share of the giant's height, that can be picked up or seated. */
	public static final double MOST_HEIGHT_SHARE = 0.5;

	/** Per-tick drop allowed on top of the hold before a carried body is pulled back up. */
	public static final double GRAVITY = 0.08;

	/** Base hold radius, grown with scale by {@link #hold}. */
	public static final double GRIP = 0.6;

	/** Fraction of the way toward the new move taken each frame by {@link #smoothed}. */
	public static final double SMOOTH = 0.5;

	/** Smallest carry reach, whatever the height. */
	public static final double MOST_CARRY = 4.0;

	/** The carry reach also grows to this share of the height. */
	public static final double MOST_CARRY_SHARE = 0.4;

	/** Largest turn a carried body may be given. */
	public static final double MOST_TURN = Math.toRadians(100.0);

	/** Drift per tick given to a mover resting on a surface too steep to stand on, along its slope. */
	public static final double SLIDE = 0.12;

	/** Tolerance for touching surfaces. */
	static final double SKIN = 1.0e-4;
	/** Extra depth below the feet at which a surface still counts, and the footprint's inset from its rims. */
	static final double LAND_SLACK = 0.02;

	/** Standard block friction. */
	public static final float SURFACE_FRICTION = 0.6f;

	private StandMath() {}

	/** The part of one box above or below a point: its vertical span and the normal of its top face. */
	public record Column(double lo, double hi, double nx, double ny, double nz) {
		/** Up enough to stand on. */
		public boolean walkable() {
			return ny >= MIN_TOP_COS;
		}
	}

	/**
	 * The vertical span of {@code b} through ({@code x}, {@code z}) and the normal of the face it leaves by at
	 * the top. Null if the vertical line misses the box.
	 */
	@Nullable
	public static Column column(HitShapes.WorldBox b, double x, double z) {
		Quaterniond r = b.rot();
		double len = Math.sqrt(r.x * r.x + r.y * r.y + r.z * r.z + r.w * r.w);
		double k = len > 1.0e-12 ? 1.0 / len : 1.0; // normalized here so unnormalized rotations still work
		double qx = -r.x * k, qy = -r.y * k, qz = -r.z * k, qw = r.w * k; // inverse rotation (unit conj.)
		double px = x - b.center().x, pz = z - b.center().z;
		// rotate the point (at the centre's height) into the box's local frame
		double tx = 2 * (qy * pz), ty = 2 * (qz * px - qx * pz), tz = 2 * (-qy * px);
		// Rotates v = (px, 0, pz) by the standard v + w·t + q×t with t = 2 q×v; the point's y is
		// zero, so local coordinates are measured from the centre's height and the t values found
		// below are world-y offsets from center.y.
		double ox = px + qw * tx + (qy * tz - qz * ty);
		double oy = qw * ty + (qz * tx - qx * tz);
		double oz = pz + qw * tz + (qx * ty - qy * tx);
		// world up in local space: the inverse rotation applied to (0, 1, 0), computed without allocating
		double dx = 2 * (qx * qy - qw * qz);
		double dy = 1 - 2 * (qx * qx + qz * qz);
		double dz = 2 * (qy * qz + qw * qx);
		double hx = b.half().x, hy = b.half().y, hz = b.half().z;
		// slab test on the vertical line, recording which face it leaves by at the top — that face is the
		// surface you would stand on
		double tMin = -Double.MAX_VALUE, tMax = Double.MAX_VALUE;
		int topAxis = -1;
		double topSign = 0;
		for (int a = 0; a < 3; a++) {
			double o = a == 0 ? ox : a == 1 ? oy : oz;
			double d = a == 0 ? dx : a == 1 ? dy : dz;
			double h = a == 0 ? hx : a == 1 ? hy : hz;
			// Parallel to this slab: the line misses unless it already lies between the two faces.
			if (Math.abs(d) < 1.0e-9) {
				if (Math.abs(o) > h) return null;
			} else {
				double t0 = (-h - o) / d, t1 = (h - o) / d;
				double lo = Math.min(t0, t1), hi = Math.max(t0, t1);
				tMin = Math.max(tMin, lo);
				// The smallest exit over all axes is where the line leaves the box going up, and
				// the sign of d picks the +h or −h face. With no rotation, d = (0, 1, 0): only y
				// bounds the line, t spans −hy..hy, and the normal is (0, 1, 0).
				if (hi < tMax) {
					tMax = hi;
					topAxis = a;
					topSign = Math.signum(d);
				}
			}
		}
		// No axis bounded the line, or the slab intervals do not overlap.
		if (topAxis < 0 || tMin > tMax) return null;
		Vector3d n = new Vector3d(topAxis == 0 ? topSign : 0, topAxis == 1 ? topSign : 0, topAxis == 2 ? topSign : 0);
		r.transform(n); // local face normal → world
		return new Column(b.center().y + tMin, b.center().y + tMax, n.x, n.y, n.z);
	}

	/** The settled step: new movement, the part it rests on, the height of that support, whether its side was blocked. */
	public record Result(double dx, double dy, double dz, int support, double supportY, boolean blockedSide, boolean changed) {}

	/**
	 * The mover's footprint as sample points: the centre and four inset corners, plus the edge midpoints for
	 * wide movers.
	 */
	static double[][] footprint(double minX, double minZ, double maxX, double maxZ) {
		// The inset uses the X extent for both axes; a 0.04-wide box gets 0.01 instead of 0.02.
		double in = Math.min(LAND_SLACK, (maxX - minX) * 0.25); // small boxes keep their points inside the rims
		double x0 = minX + in, x1 = maxX - in, z0 = minZ + in, z1 = maxZ - in;
		double cx = (minX + maxX) / 2, cz = (minZ + maxZ) / 2;
		// Wider than 0.9 blocks, the edge midpoints are added so a narrow part between corners is
		// still sampled.
		if (maxX - minX > 0.9) return new double[][]{{cx, cz}, {x0, z0}, {x1, z0}, {x0, z1}, {x1, z1}, {cx, z0}, {cx, z1}, {x0, cz}, {x1, cz}};
		return new double[][]{{cx, cz}, {x0, z0}, {x1, z0}, {x0, z1}, {x1, z1}};
	}

	/**
	 * Settle one mover against the parts. Horizontal movement first: if it is blocked, one axis alone is
	 * tried, then none. Then vertical: ceilings lower a rising mover, the highest walkable top within reach
	 * supports it, and a steep surface stops it falling and pushes it down the slope.
	 */
	public static Result resolve(List<HitShapes.WorldBox> parts, double minX, double minY, double minZ,
			double maxX, double maxY, double maxZ, double mx, double my, double mz, double step) {
		double[][] from = footprint(minX, minZ, maxX, maxZ);

		// parts the mover already overlaps do not block it, so it can move out of them
		boolean[] inside = new boolean[parts.size()];
		// Without horizontal movement nothing is tested, and every entry stays false.
		if (mx != 0.0 || mz != 0.0)
			for (int i = 0; i < parts.size(); i++) inside[i] = blocks(parts.get(i), from, 0, 0, minY, maxY, step);

		double ox = mx, oz = mz;
		boolean blocked = false;
		if ((mx != 0.0 || mz != 0.0) && anyBlocks(parts, inside, from, mx, mz, minY, maxY, step)) {
			blocked = true;
			// X alone is tried first, so when either single axis would pass, Z is the one dropped.
			if (mx != 0.0 && !anyBlocks(parts, inside, from, mx, 0, minY, maxY, step)) mz = 0;
			else if (mz != 0.0 && !anyBlocks(parts, inside, from, 0, mz, minY, maxY, step)) mx = 0;
			else {
				mx = 0;
				mz = 0;
			}
		}

		// Vertical checks are sampled at the horizontally clipped position, not the requested one.
		double[][] at = footprint(minX + mx, minZ + mz, maxX + mx, maxZ + mz);
		double height = maxY - minY;
		double best = -Double.MAX_VALUE; // highest walkable surface under any footing
		double floor = -Double.MAX_VALUE; // highest surface too steep to stand on
		double slideX = 0, slideZ = 0; // drift down that steep surface
		int support = -1;
		double dy = my;

		for (int i = 0; i < parts.size(); i++) {
			HitShapes.WorldBox b = parts.get(i);
			for (double[] p : at) {
				Column c = column(b, p[0], p[1]);
				if (c == null) continue;
				// a rising mover stops under an underside it would pass
				if (my > 0 && c.lo() >= maxY - SKIN && c.lo() < maxY + dy)
					dy = Math.max(0.0, c.lo() - maxY - SKIN);

				double reach = c.walkable() ? step : 0.0;
				// Lower bound on accepted tops. Falling with my = −0.5 onto a walkable top with
				// step 0.6: minY + min(−0.6, −0.5) − 0.02 = minY − 0.62. A rising mover accepts
				// only tops down to minY − 0.02.
				double lowest = minY + Math.min(my <= 0 ? -reach : 0.0, Math.min(0, my)) - LAND_SLACK;
				// Steep surfaces get reach 0, so only their tops at or below the feet count.
				if (c.hi() > minY + reach + SKIN) continue; // too high to step onto
				if (c.hi() < lowest) continue; // too far below the feet
				// A column starting above mid-height is headroom, not floor.
				if (c.lo() > minY + height * 0.5) continue; // overhead, not underfoot

				if (c.walkable()) {
					if (c.hi() > best) {
						best = c.hi();
						support = i;
					}
				} else if (c.hi() > floor) {
					floor = c.hi();
					double flat = Math.hypot(c.nx(), c.nz());
					if (flat < 1.0e-6) {
						slideX = 0;
						slideZ = 0;
					} else {
						slideX = c.nx() / flat * SLIDE;
						slideZ = c.nz() / flat * SLIDE;
					}
				}
			}
		}

		boolean landed = false;
		// land on the support when the move reaches it, or whenever stepping is allowed and the mover is not rising
		if (support >= 0 && (minY + dy <= best + SKIN || step > 0 && my <= 0)) {
			// Snaps exactly to the support top: this steps up onto a ledge or pulls down onto a
			// floor below.
			dy = best - minY;
			landed = true;
		} else {
			support = -1;
		}

		// A steep top higher than where the mover would end stops the fall, unless a walkable
		// support landed on is at least as high.
		if (floor > -Double.MAX_VALUE && minY + dy < floor && (!landed || floor > best)) {
			dy = floor - minY;
			mx += slideX;
			mz += slideZ;
			if (floor > best) { // resting on the steep surface, not on the walkable one
				support = -1;
				landed = false;
			}
		}

		// Compared with the requested movement, captured before any horizontal clipping.
		boolean changed = mx != ox || mz != oz || dy != my;
		// supportY is NaN whenever the mover did not land.
		return new Result(mx, dy, mz, support, landed ? best : Double.NaN, blocked, changed);
	}

	private static boolean anyBlocks(List<HitShapes.WorldBox> parts, boolean[] inside, double[][] from,
			double mx, double mz, double minY, double maxY, double step) {
		// Parts the mover started inside are skipped, so it can walk out of them.
		for (int i = 0; i < parts.size(); i++) if (!inside[i] && blocks(parts.get(i), from, mx, mz, minY, maxY, step)) return true;
		return false;
	}

	/** Does {@code b} wall this mover when it moves by (mx, mz)? Walkable tops within step height do not. */
	static boolean blocks(HitShapes.WorldBox b, double[][] from, double mx, double mz, double minY, double maxY, double step) {
		for (double[] p : from) {
			Column c = column(b, p[0] + mx, p[1] + mz);
			// Blocks only if the column overlaps the body's height; a walkable top 0.5 above the
			// feet with step 0.6 is stepped onto, not walked into.
			if (c != null && c.lo() < maxY - SKIN && c.hi() > minY + (c.walkable() ? step : 0.0) + SKIN) return true;
		}
		return false;
	}

	/**
	 * Carry a point from one pose of a box to another: the same offset from the centre, re-rotated.
	 */
	public static Vector3d carried(HitShapes.WorldBox was, HitShapes.WorldBox now, Vector3d p) {
		// Expresses p in the old pose's local frame by undoing its rotation about its centre.
		Vector3d local = new Quaterniond(was.rot()).conjugate().transform(new Vector3d(p).sub(was.center()));
		return now.rot().transform(local).add(now.center());
	}

	/**
	 * How far {@code now} turned about world up relative to {@code was}, in radians. Measured on whichever
	 * of the local X and Z axes lies flattest; reads 0 when both stand nearly upright.
	 */
	public static double turnAboutUp(Quaterniond was, Quaterniond now) {
		// d is the world-frame rotation taking the old pose to the new one.
		Quaterniond d = new Quaterniond(now).mul(new Quaterniond(was).conjugate());
		double best = 0.0;
		double turn = 0.0;
		for (Vector3d axis : new Vector3d[]{new Vector3d(1, 0, 0), new Vector3d(0, 0, 1)}) {
			Vector3d a = was.transform(new Vector3d(axis));
			double flat = Math.hypot(a.x, a.z);
			// An axis is measured only if it lies flatter than one already measured, so the axis
			// with the longer horizontal projection decides.
			if (flat <= best) continue;
			Vector3d b = d.transform(new Vector3d(a));
			if (Math.hypot(b.x, b.z) < 1.0e-6) continue; // no horizontal part to measure against
			best = flat;
			// Signed angle between the horizontal projections, atan2(cross, dot); a = (1, 0, 0)
			// turned to b = (0, 0, −1) gives +π/2, a right-handed turn about +Y.
			turn = Math.atan2(a.z * b.x - a.x * b.z, a.x * b.x + a.z * b.z);
		}
		// Below 0.2 the flattest axis's horizontal part is too short to give a reliable heading.
		return best < 0.2 ? 0.0 : turn;
	}

	/**
	 * The hold radius for a given scale: how far a held body may be moved in a tick before it is pulled back.
	 * Grows with scale.
	 */
	public static double hold(double scale) {
		// Scales under 1 are treated as 1: scale 1 gives 0.6, scale 8 gives 0.6 · 8^0.35 ≈ 1.24.
		return GRIP * Math.pow(Math.max(1.0, scale), 0.35);
	}

	/** How far a body may be carried from the giant at a given height. */
	public static double mostCarry(double height) {
		// A height of 20 gives 8; a height of 5 gives 2, so the floor of 4 applies.
		return Math.max(MOST_CARRY, height * MOST_CARRY_SHARE);
	}

	/**
	 * The held offset that survives this tick's movement, or null if {@code want} is not finite or farther
	 * than {@code most}. Horizontal movement beyond {@code hold} and a drop beyond gravity plus
	 * {@code hold} are taken back out of the offset.
	 */
	@Nullable
	public static double[] grip(double[] want, double[] move, double[] was, double hold, double most) {
		double len = Math.sqrt(want[0] * want[0] + want[1] * want[1] + want[2] * want[2]);
		// A NaN or infinite component makes len non-finite and drops the hold.
		if (!Double.isFinite(len) || len > most) return null;
		double ax = move[0] - was[0], az = move[2] - was[2];
		double a = Math.hypot(ax, az);
		double x = want[0], z = want[2];
		// Only the excess is removed: a change of (1, 0) with hold 0.6 gives k = 0.4, so x loses
		// 0.4.
		if (a > hold) {
			double k = (a - hold) / a;
			x -= ax * k;
			z -= az * k;
		}
		double y = want[1];
		double drop = move[1] - Math.min(0.0, was[1]); // only the downward part of the previous move counts
		double most2 = GRAVITY + hold;
		// With move.y = −1, was.y ≥ 0 and hold 0.6, most2 = 0.68, so y rises by 0.32, the part of
		// the drop past the allowance.
		if (drop < -most2) y -= drop + most2;
		return new double[]{x, y, z};
	}

	/**
	 * Moves {@code was} the {@link #SMOOTH} fraction of the way toward {@code move}.
	 */
	public static double[] smoothed(double[] was, double[] move) {
		// Each component moves halfway: was 0 and move 2 give 1.
		return new double[]{was[0] + (move[0] - was[0]) * SMOOTH, was[1] + (move[1] - was[1]) * SMOOTH, was[2] + (move[2] - was[2]) * SMOOTH};
	}

	/**
	 * Is this height at most {@link #MOST_HEIGHT_SHARE} of the giant's?
	 */
	public static boolean smallEnough(double height, double giantHeight) {
		// The limit is inclusive: exactly half the giant's height still counts.
		return height <= giantHeight * MOST_HEIGHT_SHARE;
	}

	/**
	 * Does the larger of width and height stay within {@link #MOST_HEIGHT_SHARE} of the giant's height?
	 */
	public static boolean fits(double width, double height, double giantHeight) {
		return Math.max(width, height) <= giantHeight * MOST_HEIGHT_SHARE;
	}

	/**
	 * Where the segment {@code from} → {@code to} enters the box: the fraction 0–1 along it and the world
	 * normal of the face entered. Null if it starts inside, misses, or enters outside the segment.
	 */
	@Nullable
	public static double[] enter(HitShapes.WorldBox b, Vector3d from, Vector3d to) {
		Quaterniond inv = new Quaterniond(b.rot()).conjugate();
		Vector3d o = inv.transform(new Vector3d(from).sub(b.center()));
		Vector3d d = inv.transform(new Vector3d(to).sub(from));
		double[] oo = {o.x, o.y, o.z}, dd = {d.x, d.y, d.z}, hh = {b.half().x, b.half().y, b.half().z};
		// A start strictly inside returns null; a start on a face is treated as outside.
		if (Math.abs(oo[0]) < hh[0] && Math.abs(oo[1]) < hh[1] && Math.abs(oo[2]) < hh[2]) return null;
		double in = -Double.MAX_VALUE, out = Double.MAX_VALUE;
		int axis = -1;
		for (int k = 0; k < 3; k++) {
			// Parallel to this slab: outside it means a miss, inside it puts no limit on the
			// segment.
			if (Math.abs(dd[k]) < 1.0e-12) {
				if (Math.abs(oo[k]) > hh[k]) return null;
				continue;
			}
			double t0 = (-hh[k] - oo[k]) / dd[k], t1 = (hh[k] - oo[k]) / dd[k];
			double lo = Math.min(t0, t1), hi = Math.max(t0, t1);
			// The latest slab entry is where the segment enters the box, and its axis names the
			// face crossed.
			if (lo > in) {
				in = lo;
				axis = k;
			}
			out = Math.min(out, hi);
		}
		// in below 0 means the entry lies behind from; above 1, beyond to.
		if (axis < 0 || in > out || in < 0 || in > 1.0) return null;
		// outward: the face the segment approaches
		Vector3d n = new Vector3d(axis == 0 ? 1 : 0, axis == 1 ? 1 : 0, axis == 2 ? 1 : 0).mul(dd[axis] > 0 ? -1 : 1);
		b.rot().transform(n);
		return new double[]{in, n.x, n.y, n.z};
	}

	/** Inside the box, inflated by {@code pad} blocks on every side. */
	public static boolean within(HitShapes.WorldBox b, Vector3d p, double pad) {
		Vector3d l = new Quaterniond(b.rot()).conjugate().transform(new Vector3d(p).sub(b.center()));
		// Boundaries are inclusive, and a negative pad shrinks the box.
		return Math.abs(l.x) <= b.half().x + pad && Math.abs(l.y) <= b.half().y + pad && Math.abs(l.z) <= b.half().z + pad;
	}

	/**
	 * Is any part under this footprint, with its top no more than {@code below} blocks under the feet and its
	 * bottom under the head?
	 */
	public static boolean underfoot(List<HitShapes.WorldBox> parts, double minX, double minY, double minZ, double maxX, double maxY, double maxZ, double below) {
		double[][] at = footprint(minX, minZ, maxX, maxZ);
		for (HitShapes.WorldBox b : parts)
			for (double[] p : at) {
				Column c = column(b, p[0], p[1]);
				// No upper limit on the top: a part rising past the feet counts as long as its
				// bottom is below the head.
				if (c != null && c.hi() >= minY - below - SKIN && c.lo() < maxY) return true;
			}
		return false;
	}
}
