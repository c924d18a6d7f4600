/*
 * Maps a body's age and lifetime to a stiffness from 0 to 1. It stays at 0 until a start point and
 * then rises linearly over a ramp, and both the start point and the ramp have fixed minimums.
 */
package dev.tomer.visceral.client;

/**
 * How stiff a body has become, as a pure function of its age: 0 until a share of its lifetime has
 * passed, then rising to 1 over a ramp.
 */
final class Rigor {
    // Rigor timing: shares of the lifetime, with lower bounds in the same unit as the age.
    static final double START_SHARE = 0.20, FULL_SHARE = 0.32;
    static final double EARLIEST = 15, SHORTEST_RAMP = 6;

    private Rigor() {}

    /** A body that is not yet laid down has no rigor. */
    static double of(double age, double lifetime, boolean unlaid) {
        return unlaid ? 0 : of(age, lifetime);
    }

    /**
     * Example: lifetime 100 gives start max(20, 15) = 20 and ramp max(12, 6) = 12, so age 26 gives
     * 0.5 and any age from 32 onward gives 1.
     */
    static double of(double age, double lifetime) {
        // A lifetime below 1, including zero or a negative value, counts as 1, so start falls to
        // EARLIEST and ramp to SHORTEST_RAMP.
        double life = Math.max(1, lifetime);
        double start = Math.max(life * START_SHARE, EARLIEST);
        double ramp = Math.max(life * (FULL_SHARE - START_SHARE), SHORTEST_RAMP);
        // Written as a negated comparison so that a NaN age also gives 0.
        if (!(age > start)) return 0;
        return Math.min(1, (age - start) / ramp);
    }
}
