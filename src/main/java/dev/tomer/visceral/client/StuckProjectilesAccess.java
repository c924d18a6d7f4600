/*
 * Wraps the stuck-projectile query in Safe.test with a label and false as the fallback answer.
 */
package dev.tomer.visceral.client;

import net.minecraft.world.entity.Entity;

/**
 * A guarded entry point to the stuck‑projectile store; a failure reads as
 * "no stuck projectiles".
 */
public final class StuckProjectilesAccess {

	private StuckProjectilesAccess() {
	}

	public static boolean hasAny(Entity host) {
		return Safe.test("stuck arrow check", () -> StuckProjectiles.hasAny(host), false);
	}
}
