/*
 * Converts a blow's damage, knockback and projectile speed into a velocity change. Damage and
 * projectile speed pass through log1p for diminishing returns, and the damage term is weighted per
 * hit kind. PUSH is the exception and uses its speed directly.
 */
package dev.tomer.visceral.hit;

/**
 * The shared impulse → ΔV curve.
 *
 * <p>Shape:
 * {@code ΔV = scale · k_dmg · ln(1 + dmg · 0.6) + k_kb · knockback + k_proj · ln(1 + projectileSpeed / 15)},
 * multiplied by {@code multiplier} and clamped to {@code max} — diminishing returns in damage and projectile speed.
 */
public final class ImpulseCurve {
	private ImpulseCurve() {}

	private static final double K_DMG = 1.3;
	private static final double K_KB = 1.6;
	private static final double K_PROJ = 0.9;

	/** ΔV for {@code hit}, scaled by {@code multiplier} and clamped to {@code max}. */
	public static double deltaV(final HitInfo hit, final double multiplier, final double max) {
		return deltaV(hit.kind(), hit.damage(), hit.knockback(), hit.projectileSpeed(), multiplier, max);
	}

	/** ΔV from raw magnitudes, for callers that don't build a {@link HitInfo}. */
	public static double deltaV(
			final HitKind kind,
			final double damage,
			final double knockback,
			final double projectileSpeed,
			final double multiplier,
			final double max) {
		// A PUSH carries its shove speed in projectileSpeed; its ceiling is never below 45.
		if (kind == HitKind.PUSH) return Math.min(projectileSpeed * multiplier, Math.max(max, 45.0));
		// Negative inputs are clamped to zero so that no term can reduce the total. Example: MELEE
		// with damage 5, knockback 0.4 and speed 0 gives 1.3·ln 4 ≈ 1.80 plus 0.64, about 2.44.
		final double raw = K_DMG * kind.impulseScale * Math.log1p(Math.max(damage, 0) * 0.6)
				+ K_KB * Math.max(knockback, 0)
				+ K_PROJ * Math.log1p(Math.max(projectileSpeed, 0) / 15.0);
		// Example for the PUSH branch above: speed 30, multiplier 2 and max 10 give min(60, 45) =
		// 45.
		return Math.min(raw * multiplier, max);
	}
}
