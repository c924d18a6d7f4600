/*
 * Reports whether the Naptime mod is loaded and, at init, logs one info line when it is; nothing
 * from that mod is referenced, and only its id is looked up in the mod list.
 */
package dev.tomer.visceral.compat;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.platform.ModList;

/**
 * Naptime + Visceral (if both are installed). We don't depend on it to
 * compile; we only check whether it is loaded.
 */
public final class NaptimeCompat {
    public static final String MOD = "naptime";

    private NaptimeCompat() {
    }

    /**
     * Naptime is loaded this session. False when the mod list can't be read.
     */
    public static boolean loaded() {
        try {
            // A null mod list and a lookup that throws both give false, so callers may ask before
            // the mod list exists.
            return ModList.get() != null && ModList.get().isLoaded(MOD);
        } catch (RuntimeException | LinkageError e) {
            return false; // no mod list available
        }
    }

    static void init() {
        if (loaded()) {
            Visceral.LOGGER.info("Visceral: Naptime found; knock-outs keep knocked-out bodies out of bed, and api.VisceralSleep tells who is asleep");
        }
    }
}
