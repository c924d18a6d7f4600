/*
 * Tracks, for each attacker id, the attack object and phase of its current swing together with the
 * bodies already hit, so firstContact reports each body once per swing. inBounds and inBox are
 * standalone point-in-box tests that share no state with the tracker.
 */
package dev.tomer.visceral.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Remembers, per attacker, which bodies the current swing has already touched, so
 * each body counts once per swing.
 */
public final class SwingBook {

	/** The swing an attacker is in and the bodies it has hit. */
	private static final class Current {
		Object attack;
		int phase;
		float lastElapsed;
		/** The bodies this swing has touched. */
		final Set<Object> hit = new HashSet<>();
	}

	private final Map<Integer, Current> byAttacker = new HashMap<>();

	/**
	 * Whether this is the swing's first contact with {@code body}. A different attack,
	 * a different phase or elapsed time going backwards starts a new swing.
	 */
	public boolean firstContact(int attacker, Object attack, int phase, float elapsed, Object body) {
		Current c = byAttacker.computeIfAbsent(attacker, k -> new Current());
		// Attacks are compared by reference. The 0.001 slack lets small backward jitter continue
		// the swing: after 0.5, a value of 0.4995 continues and 0.498 restarts.
		if (c.attack != attack || c.phase != phase || elapsed < c.lastElapsed - 0.001F) {
			c.attack = attack;
			c.phase = phase;
			c.hit.clear();
		}
		c.lastElapsed = elapsed;
		// lastElapsed moves on every call, so a restart is judged against the latest time.
		// HashSet.add returns false for a body already in the set.
		return c.hit.add(body);
	}

	/** Forgets one attacker's swing. */
	public void forget(int attacker) {
		byAttacker.remove(attacker);
	}

	/** Forgets every swing. */
	public void clear() {
		byAttacker.clear();
	}

	// ── the geometry ─────────────────────────────────────────────────────

	/** Whether a point lies in the axis-aligned bounds {@code {minX, minY, minZ, maxX, maxY, maxZ}}, grown by {@code pad}. */
	public static boolean inBounds(float[] b, float x, float y, float z, float pad) {
		// b lists minimums first and maximums at indexes 3..5, and pad widens every side equally.
		return x >= b[0] - pad && x <= b[3] + pad
				&& y >= b[1] - pad && y <= b[4] + pad
				&& z >= b[2] - pad && z <= b[5] + pad;
	}

	/** Whether a point lies in a rotated box with the given half-extents, grown by {@code pad}. */
	public static boolean inBox(Vector3d center, Quaterniond rot, Vector3d half, double px, double py, double pz, double pad) {
		// The offset is turned into the box's frame by the conjugate, which inverts a unit
		// quaternion. A copy is conjugated so the caller's rot is unchanged.
		Vector3d l = new Quaterniond(rot).conjugate().transform(new Vector3d(px, py, pz).sub(center));
		return Math.abs(l.x) <= half.x + pad
				&& Math.abs(l.y) <= half.y + pad
				&& Math.abs(l.z) <= half.z + pad;
	}
}
