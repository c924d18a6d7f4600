/*
 * Pure arithmetic for a mob's movement inputs: undoing per-tick friction to recover speed, and
 * easing acceleration and turn rate toward each new reading. No state is kept here; callers hold
 * the eased values and pass them back in.
 */
package dev.tomer.visceral.client;

/**
 * The arithmetic behind a mob's movement inputs: speed from motion, eased acceleration and eased
 * turning.
 */
final class MotionInputs {
    /** On the ground: the share of motion kept each tick. */
    static final double GROUND_KEEP = 0.546;

    /** In the air: the share of motion kept each tick. */
    static final double AIR_KEEP = 0.91;

    /** How much the turn rate eases toward the new rate each tick. */
    static final double TURN_EASE = 0.35;

    /** The largest acceleration a single reading may report. */
    static final double MOST_ACCEL = 30.0;

    /** How far the acceleration moves toward each new reading. */
    static final double ACCEL_EASE = 0.4;

    private MotionInputs() {}

    /** The speed behind a tick's motion, undoing the friction that was applied to it. */
    static double fromMotion(final double speed, final boolean onGround) {
        // Dividing by the share kept recovers the speed: 0.273 on the ground gives 0.273 / 0.546 =
        // 0.5.
        return speed / (onGround ? GROUND_KEEP : AIR_KEEP);
    }

    /**
     * The next eased acceleration: the change in speed per second, clamped to {@link #MOST_ACCEL},
     * or none for a fresh reading.
     */
    static double nextAccel(final double accel, final double speed, final double lastSpeed, final boolean unknown) {
        // Times 20 turns a per-tick change into a per-second rate at twenty ticks a second. A
        // speed going from 0.3 to 0.5 gives a raw 4.0, and from an accel of 0 the result is 1.6.
        double raw = unknown ? 0.0 : (speed - lastSpeed) * 20.0;
        // The raw value is clamped before easing, so a raw 50 counts as 30 and moves an accel of 0
        // to 12.
        return accel + (Math.max(-MOST_ACCEL, Math.min(MOST_ACCEL, raw)) - accel) * ACCEL_EASE;
    }

    /** Eases the turn rate toward the new one by {@link #TURN_EASE}. */
    static double easeTurn(final double eased, final double turn) {
        // Moves 35% of the way each call: from 0 toward 10 gives 3.5.
        return eased + (turn - eased) * TURN_EASE;
    }
}
