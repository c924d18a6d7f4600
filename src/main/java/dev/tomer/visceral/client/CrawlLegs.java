/*
 * Drives a crawling body's trailing limbs toward a direction behind it. Each tick, back turns a
 * stored horizontal direction toward the requested one at a capped rate. trail then aims each limb
 * along that direction, dipped toward the ground, and records the limb in an identity set. release
 * forgets the direction and reconnects every recorded limb to its parent drive, so back comes
 * before trail within a step and release comes once at the end.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.physics.Righting;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * The limbs that trail behind a crawling body.
 *
 * <p>Each trailing limb is angled back along the direction the body came from, dipped a
 * little toward the ground, and driven there with damping. The trailing direction turns
 * toward a new heading at a limited rate rather than snapping to it.
 */
final class CrawlLegs {
	/**
	 * Drive strength given to a trailing limb when trail is told the body pulls itself along with
	 * arms.
	 */
	static final double TRAIL_TONE = 0.7;
	/** Used when the body has no arms pulling it. */
	static final double TRAIL_TONE_NO_ARMS = 0.5;
	static final double TRAIL_DAMPING = 2.5;
	/** How much a trailing limb dips toward the ground. */
	static final double TRAIL_DIP = 0.15;
	/** How fast the trailing direction turns toward a new heading, in radians per second. */
	static final double TRAIL_TURN = 2.2;

	/** The direction the limbs currently trail in. Null until set and after release. */
	@Nullable private Vector3d back;
	/**
	 * Compared by reference, so a limb trailed every tick is held once; release walks this set to
	 * undo what trail changed.
	 */
	private final Set<Bone> trailing = Collections.newSetFromMap(new IdentityHashMap<>());

	/**
	 * Angle one limb back along {@code back}, dipped toward the ground.
	 */
	void trail(Bone b, boolean pulls, Vector3d back) {
		// Skips the root and unjointed limbs; a near-zero back would normalize to NaN.
		if (b.joint == null || b.parent == null || back.lengthSquared() < 1.0E-10) return;
		trailing.add(b);
		// With back (0,0,1) this gives (0,-0.15,1) normalized, about 8.5 degrees below horizontal.
		Vector3d target = new Vector3d(back).normalize().add(0.0, -TRAIL_DIP, 0.0).normalize();
		b.body.driveParent = null;
		CrawlMotion.swingOnly(b, target, b.body.driveRot);
		b.body.driveStrength = pulls ? TRAIL_TONE : TRAIL_TONE_NO_ARMS;
		b.body.driveDamping = TRAIL_DAMPING;
	}

	/**
	 * The direction the legs trail, for {@link #trail}, its turn rate limited to {@link #TRAIL_TURN}.
	 * Writes the result into {@code wanted} and returns it.
	 */
	Vector3d back(Vector3d wanted, double dt) {
		Vector3d w = new Vector3d(wanted.x, 0.0, wanted.z);
		// A heading with no horizontal part keeps the last direction, or zeroes wanted
		// before one exists, in which case trail skips.
		if (w.lengthSquared() < 1.0E-10) return back == null ? wanted.zero() : wanted.set(back);
		w.normalize();
		// The first call snaps to the heading; later calls turn by at most TRAIL_TURN times dt,
		// e.g. 0.11 radians at dt 0.05; a negative dt turns nothing.
		back = back == null ? w : Righting.turnToward(back, w, TRAIL_TURN * Math.max(0.0, dt));
		return wanted.set(back);
	}

	void release(Rig rig) {
		back = null;
		for (Bone b : trailing) {
			b.body.driveDamping = -1.0;
			if (b.parent != null && !b.isDetached()) b.body.driveParent = b.parent.body;
		}
		trailing.clear();
	}
}
