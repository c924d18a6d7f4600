/*
 * Names the physical category of a blow. Each kind carries the multiplier that `ImpulseCurve`
 * applies to its damage term, and its declaration order is the byte sent on the wire.
 */
package dev.tomer.visceral.hit;

/** What category of impact a {@link HitInfo} describes. Order is the wire byte. */
public enum HitKind {
	/** A melee swing. */
	MELEE(1.0),
	/** A projectile struck. */
	PROJECTILE(0.9),
	/** A hitscan shot. */
	HITSCAN(1.1),
	/** A blast. */
	EXPLOSION(2.2),
	/** A fall. */
	FALL(0.3),
	/** Anything else; also the fallback for an unknown wire id. */
	OTHER(0.25),
	/** Crushing force. */
	CRUSH(1.4),
	/** A shove; its speed travels in the projectile-speed field (see {@link ImpulseCurve}). */
	PUSH(0.0);

	/** Per-kind multiplier on the shared ΔV formula. */
	public final double impulseScale;

	/**
	 * PUSH has a scale of 0 because `ImpulseCurve` handles it on a separate path and never reads
	 * this value for it.
	 */
	HitKind(final double impulseScale) {
		this.impulseScale = impulseScale;
	}

	/** True for kinds that arrive as a shot ray (melee, projectile, hitscan). */
	public boolean isRay() {
		return this == MELEE || this == PROJECTILE || this == HITSCAN;
	}

	public static HitKind byId(final int id) {
		final HitKind[] v = values();
		// `HitInfo.read` passes a signed byte, so negative ids and ids past the last constant both
		// fall back to OTHER rather than throwing.
		return id >= 0 && id < v.length ? v[id] : OTHER;
	}
}
