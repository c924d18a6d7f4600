/*
 * Maps each incoming hit to one damage kind, the column of a material's toughness table. of checks
 * whether the hit is burning first, then its kind, and for melee also the weapon. key gives the
 * lowercase name that CreatureMaterial.with looks up in a datapack toughness object.
 */
package dev.tomer.visceral.combat.material;

import dev.tomer.visceral.hit.HitInfo;

import java.util.Locale;

/**
 * Coarse damage type: the column an incoming blow resolves a {@link CreatureMaterial} down to.
 *
 * <p>Hits that fit none of the specific kinds fall back to {@link #BLUNT}.</p>
 */
public enum DamageKind {
	/** Bladed melee hits. */
	CUT,
	/** Chopping melee hits. */
	CHOP,
	/** Projectiles, hitscan and piercing melee hits. */
	PIERCE,
	/** Crushes, falls and any other hit without a more specific kind. */
	BLUNT,
	/** Explosions. */
	BLAST,
	/** Any burning hit. */
	FIRE,
	/** Not produced by {@link #of(HitInfo)}; materials may still set a toughness for it. */
	ACID;

	/**
	 * Classifies a hit for material resolution. Burning wins over everything else; melee hits follow the weapon, and
	 * anything unmatched counts as {@link #BLUNT}.
	 */
	public static DamageKind of(HitInfo hit) {
		// Checked before the kind, so a burning projectile or explosion counts as FIRE, not PIERCE
		// or BLAST.
		if (hit.burning()) {
			return FIRE;
		}
		return switch (hit.kind()) {
			case EXPLOSION -> BLAST;
			case PROJECTILE, HITSCAN -> PIERCE;
			case CRUSH, FALL -> BLUNT;
			// Only melee hits look at the weapon; weapons other than blade, chop and pierce fall
			// to BLUNT.
			case MELEE -> switch (hit.weapon()) {
				case BLADE -> CUT;
				case CHOP -> CHOP;
				case PIERCE -> PIERCE;
				default -> BLUNT;
			};
			default -> BLUNT;
		};
	}

	/** Datapack key form, "cut", "chop", and so on. */
	public String key() {
		// Locale.ROOT keeps the lowercasing the same under any default locale, so JSON keys match
		// reliably.
		return name().toLowerCase(Locale.ROOT);
	}

}
