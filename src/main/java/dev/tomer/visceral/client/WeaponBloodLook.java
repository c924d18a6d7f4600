/*
 * Combines the blood setting, the gore level, the streamer-safe flag and pinata mode into one
 * static check that decides whether weapon blood is drawn.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.gore.Blood;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.config.VisceralConfig;

/**
 * The gate for blood on weapons — the victim-side splatter rides {@link Blood#shown}, the weapon's
 * own blood rides this. Only FULL gore shows it, and never in streamer-safe or pinata mode.
 */
public final class WeaponBloodLook {
    private WeaponBloodLook() {}

    /** Whether weapon blood is painted: needs blood allowed, full gore, streamer-safe off and no pinata. */
    public static boolean shown() {
        VisceralConfig.Client c = VisceralConfig.CLIENT;
        // All four must hold, checked in this order with short-circuiting, so Blood.shown()
        // decides first.
        return Blood.shown()
                && VisceralConfig.look(c.goreLevel) == VisceralConfig.GoreLevel.FULL
                && !VisceralConfig.look(c.streamerSafe)
                && !GoreMaterials.pinata();
    }
}
