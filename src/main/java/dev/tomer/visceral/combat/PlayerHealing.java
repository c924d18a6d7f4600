/*
 * Reads two healing switches, answering false while the config is unloaded, and keeps a per-player
 * total of HP gained through natural regeneration. `naturalStart` and `naturalEnd` must bracket
 * the regeneration on the same thread, with a ThreadLocal carrying the health from before it.
 * `natural` reads the stored total, and `mending` subtracts natural gain from a mending gain.
 */
package dev.tomer.visceral.combat;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.config.VisceralConfig;

import java.util.Collections;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

/**
 * Player healing settings, and a ledger of the HP each player regained
 * naturally, so that natural regeneration does not also count as mending.
 */
public final class PlayerHealing {
    /**
     * A running total per player that only grows, since this class never resets or removes
     * entries.
     */
    private static final Map<Player, Float> NATURAL = Collections.synchronizedMap(EntityKeys.weakMap());
    /**
     * Holds the pre-regeneration health between the start and end calls on the current thread.
     */
    private static final ThreadLocal<Float> BEFORE = new ThreadLocal<>();

    private PlayerHealing() {}

    /** Whether slow player healing is on; false while the config is not loaded. */
    public static boolean slow() {
        try {
            return (Boolean) VisceralConfig.COMMON.slowPlayerHealing.get();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /** Whether wounds need treatment; false while the config is not loaded. */
    public static boolean needsTreatment() {
        try {
            return (Boolean) VisceralConfig.setting(VisceralConfig.COMMON.woundsNeedTreatment);
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Records the player's health before natural regeneration runs; paired
     * with {@link #naturalEnd}, which adds any gain to the player's ledger.
     */
    public static void naturalStart(Player player) {
        BEFORE.set(player.getHealth());
    }

    public static void naturalEnd(Player player) {
        Float before = BEFORE.get();
        // Cleared at once, so an end call without a matching start finds null and records nothing.
        BEFORE.remove();
        if (before == null || player.level().isClientSide()) return;
        float gained = player.getHealth() - before;
        // Losses are ignored, and gains add onto any earlier total.
        if (gained > 0) NATURAL.merge(player, gained, Float::sum);
    }

    public static float natural(Player player) {
        Float n = NATURAL.get(player);
        return n == null ? 0 : n;
    }

    /**
     * What this mending is owed. Unchanged while the treatment switch is off.
     * With the switch on, HP the body regained naturally in the meantime is
     * taken off it.
     */
    public static float mending(float gained, float naturalSince, boolean needsTreatment) {
        // The negated test also returns 0 for NaN.
        if (!(gained > 0)) return 0;
        // A gain of 6 with 2 natural HP leaves 4, and with 8 natural HP it leaves 0. A negative
        // naturalSince counts as 0.
        return needsTreatment ? Math.max(0, gained - Math.max(0, naturalSince)) : gained;
    }
}
