/*
 * Picks the knockdown threshold for a player from the mob threshold or the player's own threshold,
 * reduced for blasts.
 */
package dev.tomer.visceral.hit;

/// The strength a blow needs to knock a player over.
public final class KnockdownThresholds {
	/// The share of the threshold that applies to a blast.
	public static final double BLAST_SHARE = 0.6;

	private KnockdownThresholds() {}

	/// The player's threshold: `playerThreshold` when `ownThreshold` is set, else `mobThreshold`, scaled by
	/// {@link #BLAST_SHARE} for a blast.
	public static double player(
			final double mobThreshold,
			final boolean ownThreshold,
			final double playerThreshold,
			final boolean blast) {
		// Example: a mob threshold of 10 with no own threshold, for a blast, gives 6.
		return (ownThreshold ? playerThreshold : mobThreshold) * (blast ? BLAST_SHARE : 1.0);
	}
}
