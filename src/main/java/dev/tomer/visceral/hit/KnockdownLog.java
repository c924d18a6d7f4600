/*
 * Writes optional knockdown trace lines to the mod logger. Callers check `on` before logging,
 * `log` prefixes each line with side, entity and game time, and `at` formats a position for those
 * messages.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.config.VisceralConfig;

import java.util.Locale;

import net.minecraft.world.entity.Entity;

/// Debug trace of knockdowns, off unless the config asks for it.
public final class KnockdownLog {
	private KnockdownLog() {}

	/// Read each time, never cached; a config that can't be read counts as off.
	public static boolean on() {
		try {
			// The config value is read through a cast because `get()` is used here as returning an
			// object.
			return (Boolean) VisceralConfig.COMMON.debugKnockdowns.get();
		} catch (RuntimeException e) {
			return false;
		}
	}

	/// A full line — side, entity id and type, game time — so server and client lines can be told apart.
	public static void log(final Entity e, final String format, final Object... args) {
		final String side = e.level().isClientSide() ? "client" : "server";
		// `Locale.ROOT` keeps decimal points consistent whatever the machine's locale is.
		Visceral.LOGGER.info("[knockdown] {} #{} {} t={}: {}", side, e.getId(), e.getType().toShortString(), e.level()
				.getGameTime(), String.format(Locale.ROOT, format, args));
	}

	public static String at(final double x, final double y, final double z) {
		return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", x, y, z);
	}
}
