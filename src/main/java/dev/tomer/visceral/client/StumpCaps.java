/*
 * Works out, per stump, which pixels of its flat end cap show flesh by probing a flesh callback
 * just behind the cut plane. of caches each mask on the corpse, keyed by stump and reused while
 * the body's carved version is unchanged; mask does the probing. any and pixels help callers test
 * a mask and size its grid.
 */
package dev.tomer.visceral.client;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.ToIntFunction;

import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * The shape of each stump's end cap: which of its pixels show flesh.
 */
final class StumpCaps {

    /** The depths behind the cut plane that are probed for flesh. */
    static final double[] DEPTHS = {1 / 32D, 3 / 32D, 5 / 32D};

    private StumpCaps() {
    }

	/**
	 * The pixel mask of one end.
	 *
	 * <p>Each pixel probes the depths in {@link #DEPTHS}; it is on if any probe finds
	 * flesh, or if no probe gives a definite "no flesh" answer.</p>
	 *
	 * @param flesh {@code 1} flesh, {@code 0} no flesh, anything else unknown
	 * @return one entry per pixel, {@code i * nv + j}; {@code null} when every pixel is on
	 */
	@Nullable
	static boolean[] mask(Corpse.Stump s, int nu, int nv, ToIntFunction<Vector3d> flesh) {
		Vector3d n = s.normal();
		Vector3d u = s.uAxis();
		// v completes a frame with n and u; the grid spans ±halfU along u and ±halfV along v.
		Vector3d v = new Vector3d(n).cross(u);
		boolean[] out = new boolean[nu * nv];
		boolean all = true;
		Vector3d p = new Vector3d();
		for (int i = 0; i < nu; i++) {
			for (int j = 0; j < nv; j++) {
				// Pixel centres: with nu = 4 and halfU = 0.125, i = 0 gives (0.5/4*2 − 1)*0.125 =
				// −0.09375.
				double fu = ((i + 0.5) / nu * 2 - 1) * s.halfU();
				double fv = ((j + 0.5) / nv * 2 - 1) * s.halfV();
				boolean known = false, shows = false;
				for (double depth : DEPTHS) {
					// Each probe steps against the normal to the listed depth plus an extra 0.003.
					p.set(s.local()).fma(fu, u).fma(fv, v).fma(-(depth + 0.003), n);
					int at = flesh.applyAsInt(p);
					if (at == 1) {
						shows = true;
						break;
					}
					known |= at == 0;
				}
				// a pixel with no definite answer stays on
				boolean on = shows || !known;
				out[i * nv + j] = on;
				all &= on;
			}
		}
		// Returning null lets callers skip masking when no pixel is off.
		return all ? null : out;
	}

	/** Whether the mask leaves any pixel on; a null mask means all are on. */
	static boolean any(@Nullable boolean[] mask) {
		if (mask == null) {
			return true;
		}
		for (boolean b : mask) {
			if (b) {
				return true;
			}
		}
		return false;
	}

	/** The mask's pixel count along a half-extent: 32 per unit, at least 1. */
	static int pixels(float half) {
		// half 0.25 gives 8 pixels; any half below 1/64 rounds to 0 and is raised to 1.
		return Math.max(1, Math.round(half * 32));
	}

	// ── the memory ──────────────────────────────────────────────────────────────

	/** A mask tagged with the carved version it was computed for. */
	static final class Cached {
		final int version;

		final @Nullable boolean[] mask;

		Cached(int version, @Nullable boolean[] mask) {
			this.version = version;
			this.mask = mask;
		}
	}

	/** The end's mask, recomputed only when the body's carved version has changed. */
	@Nullable
	static boolean[] of(Corpse c, Corpse.Stump s) {
		// The version is read before the cache check, so any carving change forces a fresh mask.
		int version = VoxelDamage.carvedVersion(c, s.body());
		Cached k = c.capMasks.get(s);
		if (k != null && k.version == version) {
			return k.mask;
		}
		// drop masks of stumps the corpse no longer has
		if (c.capMasks.size() > c.stumps.size() * 2 + 8) {
			Set<Corpse.Stump> live = Collections.newSetFromMap(new IdentityHashMap<>());
			live.addAll(c.stumps);
			c.capMasks.keySet().retainAll(live);
		}
		boolean[] mask = mask(s, pixels(s.halfU()), pixels(s.halfV()),
				p -> VoxelDamage.fleshAt(c, s.body(), p));
		c.capMasks.put(s, new Cached(version, mask));
		return mask;
	}
}
