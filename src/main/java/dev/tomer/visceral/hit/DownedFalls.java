/*
 * Tracks the highest point each downed player has reached since last touching ground and turns the
 * drop from it into landings and fall damage. onMove runs on every server move: it seeds or raises
 * the peak, resets it where no fall can build up, and decides whether a landing registers, raising
 * fallDistance to the measured drop when one does. landNow forces a damaging landing from the same
 * peak, fallSoFar reports the drop, and forget or clear discard peaks.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.EntityKeys;

import java.util.Collections;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * Falls of downed players still count.
 *
 * <p>This works off the player's own height stream rather than only vanilla's
 * {@code fallDistance}: the drop from the tracked peak is held against {@code fallDistance}, and
 * the larger of the two decides. A measured drop is also handed to {@code fallDistance}, so the
 * landing is computed as a standing fall would be.</p>
 */
public final class DownedFalls {

	/** How far below the feet a probe looks for a floor under a downed body. */
	static final double REACH = 0.45;

	/** How far below the feet {@link #landNow} looks for the ground. */
	static final double LANDING_REACH = 1.5;

	/** At or under this fall (by either measure) nothing is forced. */
	static final float SAFE_FALL = 3.0F;

	/** A probed floor only lands a fall deeper than this. */
	static final float MIN_FALL = 0.6F;

	/** Peak height since the last landing, per downed player. */
	private static final Map<net.minecraft.world.entity.Entity, Double> PEAK =
			Collections.synchronizedMap(EntityKeys.weakMap());

	private DownedFalls() {
	}

	/**
	 * The server's move for the player. Measures the drop as a height difference from the tracked
	 * peak.
	 *
	 * @return whether the game should register a landing this tick
	 */
	public static boolean onMove(ServerPlayer p, boolean onGround) {
		if (p.level().isClientSide()) return onGround;
		if (!Knockdowns.isDowned(p) || p.isSpectator()
				|| p.getAbilities().flying || p.isFallFlying()) {
			forget(p);
			return onGround;
		}
		double y = p.getY();
		Double was = PEAK.get(p);
		// With no tracked peak, the peak is seeded as current height plus vanilla fallDistance, so
		// a fall already under way counts. Example: y 60 with fallDistance 4 seeds peak 64.
		double peak = Math.max(y, was != null ? was : y + Math.max(0.0F, p.fallDistance));
		// Tethered, riding, in a fluid or climbing: no fall builds up.
		if (Knockdowns.isTethered(p) || p.isPassenger()
				|| p.isInWater() || p.isInLava() || p.onClimbable()) {
			// Resetting the peak here means a later fall is measured only from where the restraint
			// or medium ended.
			PEAK.put(p, y);
			return onGround;
		}
		// The 0.45 probe can report ground while the game's own onGround flag is still false.
		boolean ground = onGround || groundUnder(p, REACH);
		float fall = (float) (peak - y);
		boolean lands = lands(onGround, fall, p.fallDistance, ground);
		// fallDistance is only ever raised, never lowered.
		if (lands) p.fallDistance = Math.max(p.fallDistance, fall);
		// On the ground the peak restarts at the current height.
		PEAK.put(p, ground ? y : peak);
		// A probe-confirmed landing registers even though the game reported no contact.
		return onGround || lands;
	}

	/**
	 * Whether this move registers a landing. A standing contact always does; a {@link #groundUnder
	 * reach probe} does only when there is a fall deeper than {@link #MIN_FALL} to confirm it.
	 */
	static boolean lands(boolean onGround, float fall, float fallDistance, boolean groundUnder) {
		if (onGround) return true;
		// Example: with a floor probed, fall 0.5 and fallDistance 0 give no landing, while fall
		// 0.7 gives one.
		return groundUnder && Math.max(fall, fallDistance) > MIN_FALL;
	}

	/**
	 * Forces a landing, with fall damage, for a downed body that has fallen more than
	 * {@link #SAFE_FALL} and has ground within {@link #LANDING_REACH}. Returns whether it did.
	 */
	public static boolean landNow(ServerPlayer p) {
		if (!Knockdowns.isDowned(p)) return false;
		Double peak = PEAK.get(p);
		// With no tracked peak, only vanilla fallDistance can clear SAFE_FALL.
		float fall = peak == null ? 0.0F : (float) (peak - p.getY());
		if (Math.max(fall, p.fallDistance) <= SAFE_FALL || !groundUnder(p, LANDING_REACH)) return false;
		p.fallDistance = Math.max(p.fallDistance, fall);
		// Goes through the game's fall-damage check with onGround set to true, using the raised
		// fallDistance.
		p.doCheckFallDamage(0.0D, 0.0D, 0.0D, true);
		// The peak restarts at the landing height so the same drop is not counted twice.
		PEAK.put(p, p.getY());
		return true;
	}

	/** The measured distance fallen since the tracked peak, or 0. */
	public static float fallSoFar(ServerPlayer p) {
		Double peak = PEAK.get(p);
		return peak == null ? 0.0F : (float) Math.max(0.0D, peak - p.getY());
	}

	public static void forget(Entity p) {
		// Skips the remove call when no peaks are tracked at all.
		if (!PEAK.isEmpty()) PEAK.remove(p);
	}

	/** True when a thin box reaching {@code reach} below the entity's feet collides with anything. */
	public static boolean groundUnder(Entity e, double reach) {
		var box = e.getBoundingBox();
		// The box is inset 0.001 on x and z so blocks merely touching the sides do not count, and
		// it spans from the feet down by reach.
		var under = new AABB(
				box.minX + 0.001D, box.minY - reach, box.minZ + 0.001D,
				box.maxX - 0.001D, box.minY, box.maxZ - 0.001D);
		return !e.level().noCollision(e, under);
	}

	public static void clear() {
		PEAK.clear();
	}
}
