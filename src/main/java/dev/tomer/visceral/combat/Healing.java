/*
 * Pure healing math in fractions of max health, where max health is always floored at 1. closes
 * and closesOpen turn a regen pulse from last to health into a share of a wound to close.
 * perSecond converts a rate per minute into health per second, and stopsBleeding tests regained
 * health against a quarter of max.
 */
package dev.tomer.visceral.combat;

/**
 * Pure healing math: regeneration comes in waves, each closing a share of
 * the outstanding wounds.
 */
public final class Healing {

    /** Fraction of max health one full wave of regen amounts to. */
    public static final float CLOSES_ALL = 1f / 3f;

    /** Fraction of max health of real regeneration that stops any bleeding. */
    public static final float STOPS_BLEEDING = 0.25f;

    private Healing() {}

    /**
     * The share of a wound closed by a regen pulse from {@code last} to
     * {@code health}.
     *
     * @return fraction in {@code [0, 1]} of this wound's ledger to absorb
     */
    public static float closes(float last, float health, float max) {
        // Catches no gain and any NaN input, since the comparison is then false.
        if (!(health > last)) return 0f;
        // share of the max being regained, as a fraction of a full wave
        float gained = (health - last) / Math.max(1f, max);
        // With max 20, going from 10 to 14 gains 0.2 of max, which is 0.6 of a full wave.
        return Math.min(1f, gained / CLOSES_ALL);
    }

    /**
     * How much of an open wound a regen pulse closes: the share of the way
     * from {@code last} to one wave above the lower of {@code low} and
     * {@code last}, capped at {@code max}.
     */
    public static float closesOpen(float last, float health, float low, float max) {
        if (!(health > last)) return 0f;
        // With max 20, low 8 and last 10, the target is min(20, 8 + 6.667) = 14.667, so a pulse to
        // 12 closes 2 / 4.667, about 0.43.
        float target = Math.min(max, Math.min(low, last) + CLOSES_ALL * Math.max(1f, max));
        // A target at or below last, such as when last sits at max, counts as fully closed and
        // never divides by a zero or negative gap.
        if (health >= target || target - last <= 1.0E-4f) return 1f;
        return Math.min(1f, (health - last) / (target - last));
    }

    /** Convert a rate in "fraction of max per minute" to health per second. */
    public static float perSecond(double perMinute, float max) {
        // For example, 0.5 of max per minute with max 20 gives 10 / 60, about 0.167 per second;
        // negative rates give 0.
        return (float) Math.max(0.0, perMinute * Math.max(1f, max) / 60.0);
    }

    public static boolean stopsBleeding(float regained, float max) {
        // With max 20, bleeding stops once 5 health has been regained.
        return regained >= STOPS_BLEEDING * Math.max(1f, max);
    }
}
