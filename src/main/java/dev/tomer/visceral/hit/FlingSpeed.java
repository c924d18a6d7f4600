/*
 * Game-free arithmetic behind the fling and landing knockdowns. threshold combines the configured
 * speed with 1.6 times the body's walking speed from natural. tooFast tests one tick's motion
 * against it, and streak counts consecutive hits, with FlingRagdolls acting once the count reaches
 * TICKS. seconds maps the overshoot to a knockdown length. landingSpeed simulates a fall tick by
 * tick, and landingFloors uses it to decide whether a landing knocks a body down. All speeds are
 * in blocks a second, converted from per-tick motion by multiplying by 20.
 */
package dev.tomer.visceral.hit;

/** The fling rule's arithmetic, free of game objects: how much speed is too
 *  much for a body, how many too-fast ticks in a row make a launch, how long
 *  the knockdown lasts, and when a landing knocks a body down. Kept apart
 *  from FlingRagdolls so it can be tested without a body. */
public final class FlingSpeed {

    /** Consecutive ticks over the limit before a launch is a launch. */
    public static final int TICKS = 2;

    /** Fall damage from which a landing always knocks down. */
    public static final float FALL_FLOORS = 6.0F;

    /** Gravity per tick and the share of speed air drag keeps per tick. */
    private static final double BLOCK_GRAVITY = 0.08;
    /**
     * Gravity is added before drag in each step of landingSpeed.
     */
    private static final double BLOCK_DRAG = 0.98;
    /** Bound on simulated ticks. */
    private static final int AIR_CAP = 2000;

    private FlingSpeed() {}

    /** Walking speed in blocks a second for a movement-speed attribute. */
    public static double natural(double movementSpeed) {
        // Negative attributes count as zero. For example, a movement speed of 0.1 gives 4.32
        // blocks a second.
        return Math.max(0.0, movementSpeed) * 43.2;
    }

    /** What counts as a launch: the configured setting, or 1.6 times the
     *  body's own walking speed when that is higher. */
    public static double threshold(double setting, double movementSpeed) {
        // For example, with a setting of 5 and a movement speed of 0.1, 4.32·1.6 ≈ 6.91 wins, so
        // the threshold is 6.91.
        return Math.max(setting, natural(movementSpeed) * 1.6);
    }

    /** Speed in blocks a second from horizontal motion plus upward motion
     *  only — falling does not count — against the threshold. */
    public static boolean tooFast(double vx, double vy, double vz, double threshold) {
        // Per-tick motion to blocks a second. For example, vx 0.3 and vz 0.4 give 0.5·20 = 10.
        double side = Math.sqrt(vx * vx + vz * vz) * 20.0;
        double up = Math.max(0.0, vy) * 20.0;
        // A threshold of zero or less never reports too fast.
        return threshold > 0.0 && Math.sqrt(side * side + up * up) > threshold;
    }

    /** Next streak count: one more over-limit tick extends, any calm tick
     *  clears. */
    public static int streak(int before, boolean over) {
        return over ? before + 1 : 0;
    }

    /** Knockdown seconds: min at the threshold, rising linearly to max at
     *  twice the threshold. */
    public static double seconds(double speed, double over, double min, double max) {
        // The overshoot is measured as a share of the threshold, clamped to 0..1. The divisor is
        // floored at 1.
        double excess = Math.max(0.0, Math.min(1.0, (speed - over) / Math.max(1.0, over)));
        // For example, speed 15, threshold 10, min 1 and max 3 give excess 0.5 and 2 seconds. A
        // max below min leaves the result at min.
        return min + (Math.max(min, max) - min) * excess;
    }

    /** Downward speed in blocks a second after falling the given distance
     *  from rest, stepping gravity and drag tick by tick. */
    public static double landingSpeed(double fallDistance) {
        double v = 0.0;
        double fallen = 0.0;
        // AIR_CAP bounds the loop for huge or infinite distances. A NaN distance skips the loop
        // and gives zero.
        for (int tick = 0; tick < AIR_CAP && fallen < fallDistance; tick++) {
            // First tick: (0 + 0.08)·0.98 = 0.0784 blocks a tick.
            v = (v + BLOCK_GRAVITY) * BLOCK_DRAG;
            fallen += v;
        }
        return v * 20.0;
    }

    /** Does a landing knock the body down? Always from FALL_FLOORS damage;
     *  otherwise only when speed counts, the damage is at least one, and the
     *  landing speed for the fall reaches the setting. */
    public static boolean landingFloors(float damage, double fallDistance,
            double landingSetting, boolean bySpeed) {
        if (damage >= FALL_FLOORS) return true;
        // A disabled setting or damage under 1 stops the speed path before any simulation runs.
        return bySpeed && landingSetting > 0.0 && damage >= 1.0F
                && landingSpeed(fallDistance) >= landingSetting;
    }
}
