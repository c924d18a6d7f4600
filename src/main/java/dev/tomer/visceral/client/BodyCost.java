/*
 * Spreads per-corpse work over frames and ticks. Each check adds a mixed form of the corpse id to
 * the step or tick and tests the sum modulo an interval. For example, with LOOK_EVERY 60 a corpse
 * looks once every 60 steps, and each corpse does so at its own phase. Awake corpses always take
 * full ticks and bump passes. Only dormant ones thin these out, to every 4th and every 2nd tick.
 */
package dev.tomer.visceral.client;

/**
 * The per-frame work for one corpse, and which of it can be skipped. Each corpse's id is
 * mixed into the step count so the skipped frames are spread across corpses.
 */
public final class BodyCost {

    /** Seconds a corpse must have been asleep before it goes dormant. */
    public static final double DORMANT_AFTER = 3.0;

    /** Steps between world looks for a near corpse. */
    public static final int LOOK_EVERY = 60;

    /** Steps between world looks for a far corpse. */
    public static final int LOOK_EVERY_FAR = 240;

    /** A dormant corpse takes a full tick this often. */
    public static final int TICK_EVERY = 4;

    /** A dormant corpse checks bumps this often. */
    public static final int BUMP_EVERY = 2;

    private BodyCost() {
    }

    /** Asleep, not busy, and asleep for at least {@link #DORMANT_AFTER} seconds. */
    public static boolean dormant(boolean asleep, double asleepFor, boolean busy) {
        // A busy corpse never goes dormant, however long it has been asleep.
        return asleep && !busy && asleepFor >= DORMANT_AFTER;
    }

    /** Whether this step's environment look falls on this corpse. */
    public static boolean looksNow(long step, int id, boolean far) {
        int every = far ? LOOK_EVERY_FAR : LOOK_EVERY;
        // floorMod keeps the result non-negative even for a negative step.
        return Math.floorMod(step + mix(id), every) == 0;
    }

    /** Whether this tick's full solver tick falls on this corpse. */
    public static boolean fullTick(boolean dormant, long tick, int id) {
        return !dormant || Math.floorMod(tick + mix(id), TICK_EVERY) == 0;
    }

    /** Whether this tick's bump pass falls on this corpse. */
    public static boolean bumpsNow(boolean dormant, long tick, int id) {
        return !dormant || Math.floorMod(tick + mix(id), BUMP_EVERY) == 0;
    }

    /** The corpse's id, spread over the non-negative int range. */
    static int mix(int id) {
        // Multiplies by the constant and folds the high bits into the low ones, so ids next to
        // each other land on different phases.
        int h = id * 0x9E3779B1;
        // Clearing the sign bit makes the result non-negative.
        return (h ^ (h >>> 15)) & 0x7FFFFFFF;
    }
}
