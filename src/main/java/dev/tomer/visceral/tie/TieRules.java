/*
 * Pure rules with no shared state that callers combine. mayTie and spotFits gate a tie, and
 * holdShare and holdSlack animate it tightening over TIE_TICKS. Press credit adds up struggle,
 * which struggledFree and struggleShare compare with each spot's total. cuts, cutSpot and
 * blastFrees decide freeing by damage. end, pull, led, endSnaps and taut govern a held lead, and
 * pack and wornByte squeeze state into small integers.
 */
package dev.tomer.visceral.tie;

import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.remains.RemainsPose;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The tie rules, kept apart from the classes that call them so they can be read and checked:
 * who may be tied, what frees them, and how a lead pulls them along.
 */
public final class TieRules {
	/** Ticks a tie takes to land; also the span of {@link #holdShare}. */
	public static final int TIE_TICKS = 30;
	/** Struggle needed to free tied hands, in ticks. */
	public static final int HANDS_STRUGGLE_TICKS = 500;
	/** Struggle needed to free tied legs, in ticks. */
	public static final int LEGS_STRUGGLE_TICKS = 300;
	/** The most struggle a single press earns. */
	public static final int PRESS_CREDIT = 5;
	/** Presses closer together than this earn nothing. */
	public static final int PRESS_TICKS = 3;
	/** How near a blast must be to free a tied body. */
	public static final double BLAST_REACH = 1.5;
	public static final double REACH = 5.0;
	/** Length a lead runs slack before it pulls. */
	public static final double LEAD_LENGTH = 3.5;
	/** Length past which a lead snaps. */
	public static final double SNAP_DISTANCE = 9.5;
	public static final int KEEP_DOWN_TICKS = 15;
	public static final double CUT_SPOT_REACH = 1.0;

	/** Where the hands' rope sits along the torso's up axis, as a fraction of the given length. */
	public static final double WRISTS_ALONG = -0.17;
	/** Where the legs' rope sits along the torso's up axis, as a fraction of the given length. */
	public static final double ANKLES_ALONG = -0.5;
	/** How far below the surface a floating body's eyes settle. */
	public static final double FLOAT_UNDER = 0.12;
	public static final int SLOW_DROWN_EVERY = 2;

	/** The places a body can be tied. */
	public enum Spot {
		HANDS, LEGS;

		public int bit() {
			// The bits are distinct so pack can OR them: hands give 1, legs 2, and both 3.
			return this == HANDS ? 1 : 2;
		}
	}

	private TieRules() {}

	/** Arm angles (x, y, z) for hands tied behind the back. */
	public static float[] behindBack(boolean right) {
		float in = 0.5f;
		// The left and right arms get the same magnitude with opposite sign on z.
		return new float[]{0.55f, 0, right ? -in : in};
	}

	/** Arm angles (x, y, z) for hands tied in front. */
	public static float[] boundInFront(boolean right) {
		float in = 0.45f;
		// The left and right arms differ only in the sign of the y angle.
		return new float[]{-1.2f, right ? -in : in, 0};
	}

	/** The spot a tie aimed at this region goes for: the legs for a leg, the hands otherwise. */
	public static Spot aimSpot(BodyRegion region) {
		// A null region, or any non-leg region, falls to HANDS, whereas cutSpot returns null for
		// those.
		return region != null && region.isLeg() ? Spot.LEGS : Spot.HANDS;
	}

	/** The spot a cut on this region frees: the hands for an arm, the legs for a leg. */
	@Nullable
	public static Spot cutSpot(@Nullable BodyRegion region) {
		if (region == null) return null;
		if (region.isArm()) return Spot.HANDS;
		if (region.isLeg()) return Spot.LEGS;
		return null; // neither arm nor leg
	}

	/**
	 * Whether a hit cuts the ropes: bladed, chopping or piercing melee, projectiles and
	 * hitscan do; fire never does.
	 */
	public static boolean cuts(HitKind kind, WeaponType weapon, boolean fire) {
		if (fire) return false;
		// Any other kind never cuts, and melee cuts only with the three listed weapon types.
		return switch (kind) {
			case MELEE -> weapon == WeaponType.BLADE || weapon == WeaponType.CHOP
				|| weapon == WeaponType.PIERCE;
			case PROJECTILE, HITSCAN -> true;
			default -> false;
		};
	}

	/** Whether a blast this near frees the tied; fire never does. */
	public static boolean blastFrees(double distance, boolean fire) {
		// The boundary is inclusive: a blast at exactly 1.5 frees, while one at 1.51 does not.
		return !fire && distance <= BLAST_REACH;
	}

	/**
	 * Whether a body may be tied: never oneself or a boss, a player only when they may be
	 * hurt, and only while down, grabbed, asleep or crawling.
	 */
	public static boolean mayTie(boolean down, boolean grabbed,
								 boolean asleep, boolean crawling,
								 boolean boss, boolean player,
								 boolean pvpAndMayHurt, boolean self) {
		// Exclusions are tested before body state, so a downed boss or a protected player still
		// cannot be tied.
		if (self || boss || (player && !pvpAndMayHurt)) return false;
		return down || grabbed || asleep || crawling;
	}

	/** Whether this spot can be tied on this body: hands need a man-shaped body, legs need legs. */
	public static boolean spotFits(Spot spot, boolean manShaped, boolean hasLegs) {
		return spot == Spot.HANDS ? manShaped : hasLegs;
	}

	/** Whether one may untie: not oneself, and not with one's own hands tied. */
	public static boolean mayUntie(boolean isSelf, boolean tied) {
		return !isSelf && !tied;
	}

	/** Whether the ties hold a body down: both hands and legs tied. */
	public static boolean holdsDown(boolean hands, boolean legs) {
		return hands && legs;
	}

	/** Struggle credit for a press {@code gap} ticks after the last: none below {@link #PRESS_TICKS}, capped at {@link #PRESS_CREDIT}. */
	public static int credit(long gap) {
		if (gap < PRESS_TICKS) return 0;
		// Worked values: a gap of 2 gives 0, a gap of 3 gives 3, and a gap of 100 gives 5. Freeing
		// hands with 500 therefore needs at least 100 full-credit presses.
		return (int) Math.min(PRESS_CREDIT, gap);
	}

	/** The struggle a spot needs before it frees the wearer, in ticks. */
	public static int struggleTicks(Spot spot) {
		return spot == Spot.HANDS ? HANDS_STRUGGLE_TICKS : LEGS_STRUGGLE_TICKS;
	}

	/** Whether this much struggling has worn the bind through. */
	public static boolean struggledFree(Spot spot, int sinceTied) {
		// The boundary is inclusive: hands free at exactly 500 and legs at 300.
		return sinceTied >= struggleTicks(spot);
	}

	/** How far a struggle has come, from 0 to 1 when free. */
	public static double struggleShare(Spot spot, int gap) {
		// For legs, a gap of 150 gives 0.5. Negative values clamp to 0 and anything past the total
		// clamps to 1.
		return Math.max(0.0, Math.min(1.0, gap / (double) struggleTicks(spot)));
	}

	/** What a held lead does to the body at its end. */
	public enum End {
		NONE, ROPE, LEASH, PULL
	}

	/** Nothing when not held, a rope for a downed body, a leash when a mob holds it, a pull otherwise. */
	public static End end(boolean holding, boolean carriesOnGround, boolean heldByMob) {
		if (!holding) return End.NONE;
		// The ground check comes before the holder check, so a mob holding a downed body gives
		// ROPE, not LEASH.
		if (carriesOnGround) return End.ROPE;
		return heldByMob ? End.LEASH : End.PULL;
	}

	/** The pull a lead puts on its body: nothing within its length, then ramping up to a cap. */
	public static double pull(double span) {
		if (span <= LEAD_LENGTH) return 0;
		// A span of 5 gives 0.08 × 1.5 = 0.12, and the 0.30 cap is reached at a span of 7.25.
		return Math.min(0.30, 0.08 * (span - LEAD_LENGTH));
	}

	/** Whether the lead has been stretched far enough to snap. */
	public static boolean endSnaps(double span) {
		// The comparison is strict: a span of exactly 9.5 still holds.
		return span > SNAP_DISTANCE;
	}

	/**
	 * The part with the smallest total distance to all the others, skipping parts whose flag
	 * bit 1 is set, or null if there is none.
	 */
	@Nullable
	public static RemainsPose.Bone middlePart(List<RemainsPose.Bone> hangers) {
		RemainsPose.Bone best = null;
		double bestReach = Double.MAX_VALUE;
		for (RemainsPose.Bone candidate : hangers) {
			// Flagged parts are skipped as candidates but still count in the other candidates'
			// sums.
			if ((candidate.flags() & 1) != 0) continue;
			double reach = 0;
			for (RemainsPose.Bone other : hangers) {
				double dx = candidate.x() - other.x();
				double dy = candidate.y() - other.y();
				double dz = candidate.z() - other.z();
				reach += Math.sqrt(dx * dx + dy * dy + dz * dz);
			}
			// The comparison is strict, so ties keep the earlier part. An empty list, or one with
			// every part flagged, returns null.
			if (reach < bestReach) {
				bestReach = reach;
				best = candidate;
			}
		}
		return best;
	}

	/**
	 * The point on the torso's up axis where the spot's rope sits. The axis is the torso's
	 * rotation applied to +Y: {@code (2(xy - wz), 1 - 2(x² + z²), 2(yz + wx))}.
	 */
	public static double[] alongBody(RemainsPose.Bone torso, Spot spot, double half) {
		double x = torso.qx(), y = torso.qy(), z = torso.qz(), w = torso.qw();
		double ax = 2 * (x * y - w * z), ay = 1 - 2 * (x * x + z * z), az = 2 * (y * z + w * x);
		// Dividing by l later keeps the offset right even when the quaternion is not unit length.
		double l = Math.sqrt(ax * ax + ay * ay + az * az);
		// The negated test also catches NaN and falls back to world up.
		if (!(l > 1e-6)) {
			ax = 0;
			ay = 1;
			az = 0;
			l = 1;
		}
		// With half 1, the hands' rope sits 0.17 and the legs' rope 0.5 below the torso centre,
		// both along its up axis.
		double along = half * (spot == Spot.HANDS ? WRISTS_ALONG : ANKLES_ALONG) / l;
		return new double[]{torso.x() + ax * along, torso.y() + ay * along, torso.z() + az * along};
	}

	/**
	 * A led body's velocity: past the lead's length, motion away from the holder is cancelled
	 * and the pull is added toward the holder.
	 */
	public static double[] led(double vx, double vy, double vz, double fx, double fy, double fz,
							   double length) {
		// Within the lead's length, or for a zero or NaN length, the velocity passes through
		// unchanged.
		if (length <= LEAD_LENGTH || !(length > 1e-6)) return new double[]{vx, vy, vz};
		double ux = fx / length, uy = fy / length, uz = fz / length;
		// Cancel motion away from the holder; vertically only when the holder is above.
		double inward = -(vx * ux + vy * uy + vz * uz);
		if (inward > 0) {
			vx += ux * inward;
			vz += uz * inward;
			if (uy > 0) vy += uy * inward;
		}
		double speed = pull(length);
		// Lift by half the pull, and only upward.
		return new double[]{vx + ux * speed, vy + Math.max(0, uy) * speed * 0.5, vz + uz * speed};
	}

	/** How taut a lead is, from 0 (slack) to 1. */
	public static double taut(double span) {
		// Worked values: a span of 3 gives 0, 3.75 gives 0.5, and 4.5 or more gives 1.
		return Math.max(0.0, Math.min(1.0, (span - 3.0) / 1.5));
	}

	/** Vertical speed easing a floating body's eyes to {@link #FLOAT_UNDER} below the surface. */
	public static double floatSpeed(double eyeInWater, double wantedDepth) {
		double want = wantedDepth - FLOAT_UNDER;
		// The result is clamped to between -0.06 and 0.04. For example, wanted depth 1 and eye
		// depth 0.5 give (0.88 - 0.5) × 0.12 ≈ 0.046, which caps to 0.04.
		return Math.max(-0.06, Math.min(0.04, (want - eyeInWater) * 0.12));
	}

	/** How far a hold has tightened after this many ticks: a smoothstep over {@link #TIE_TICKS}. */
	public static float holdShare(double ticks) {
		double u = Math.max(0, Math.min(1, ticks / TIE_TICKS));
		// This is the smoothstep 3u² - 2u³. At 15 ticks u is 0.5 and the share is 0.5; at 7.5
		// ticks u is 0.25 and the share is 0.15625.
		return (float) (u * u * (3 - 2 * u));
	}

	/** The slack shown while a hold tightens toward {@code shown}; {@code shown} when there is no start or the hold is done. */
	public static double holdSlack(double bendLength, double shown, double share) {
		if (bendLength < 0 || share >= 1) return shown;
		double start = Math.max(bendLength, shown);
		// The start is never below shown, so the slack only shrinks toward it. For example, a bend
		// of 4, shown 2 and share 0.5 give 3.
		return start + (shown - start) * Math.max(0, share);
	}

	/** A share quantised to 0..255. */
	public static int wornByte(double share) {
		// Worked example: 0.5 becomes 127.5, which rounds to 128, and out-of-range shares clamp
		// first.
		return (int) Math.round(Math.max(0, Math.min(1, share)) * 255);
	}

	/** The tied spots as a bit mask of {@link Spot#bit()}. */
	public static int pack(boolean hands, boolean legs) {
		return (hands ? Spot.HANDS.bit() : 0) | (legs ? Spot.LEGS.bit() : 0);
	}
}
