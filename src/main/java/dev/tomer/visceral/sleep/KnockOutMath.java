/*
 * Computes, without touching the world, how hard a head hit must be for a given target, the odds
 * that a hit of some strength succeeds, and how long the knockout lasts. need multiplies a
 * configured base force by three factors: size, toughness and the health left. chance and ticks
 * both measure the strength against that need.
 */
package dev.tomer.visceral.sleep;

/**
 * Pure knockout math: the force a head hit needs on a target, the chance a
 * hit of some strength knocks it out, and how long it stays out.
 */
public final class KnockOutMath {

    private KnockOutMath() {}

    /** A player's width * width * height - the size reference. */
    static final double PLAYER_VOLUME = 0.648;
    /** The chance right at the need; below it there is none. */
    static final double CHANCE_AT_NEED = 0.35;

    private static double clamp(double value, double lo, double hi) {
        return Math.max(lo, Math.min(hi, value));
    }

    /** Cube root of the volume against a player's, clamped to 0.5..8. */
    static double sizeFactor(double width, double height) {
        double volume = Math.max(0.0001, width) * Math.max(0.0001, width) * Math.max(0.0001, height);
        // A 0.6 by 1.8 player gives 1.0; a 0.9 by 1.4 body has volume 1.134, a ratio of 1.75 and a
        // cube root of about 1.21.
        return clamp(Math.cbrt(volume / PLAYER_VOLUME), 0.5, 8.0);
    }

    /** Square root of max health against a player's 20, clamped to 0.5..6. */
    static double toughFactor(double maxHealth) {
        // 20 health gives 1.0 and 80 gives 2.0, while 5 or less is clamped up to 0.5.
        return clamp(Math.sqrt(Math.max(1.0, maxHealth) / 20.0), 0.5, 6.0);
    }

    /** The wounded need less: from 1.0 at full health down to 0.6. */
    static double hurtFactor(double health, double maxHealth) {
        // Non-positive max health counts as full health; 10 of 20 health gives a share of 0.5 and
        // a factor of 0.8.
        double share = maxHealth > 0 ? clamp(health / maxHealth, 0, 1) : 1.0;
        return 0.6 + 0.4 * share;
    }

    /** The strength needed to knock the target out.
     *  @param health the health the target is left with after the hit. */
    public static double need(double setting, double width, double height, double maxHealth, double health) {
        // With setting 6, a player at full health needs 6; the setting is floored at 0.1.
        return Math.max(0.1, setting) * sizeFactor(width, height) * toughFactor(maxHealth) * hurtFactor(health, maxHealth);
    }

    /**
     * The chance one strike knocks the target out: none below the need,
     * CHANCE_AT_NEED at the need, rising linearly to certain.
     */
    public static double chance(double strength, double need) {
        if (need > 0 && strength >= need) {
            // For need 6: strength 6 gives 0.35, 9 gives 0.675, and 12 or more gives 1.
            return Math.min(1.0, CHANCE_AT_NEED + (1.0 - CHANCE_AT_NEED) * (strength / need - 1.0));
        }
        return 0.0;
    }

    /** Knockout ticks: the minimum at the need, rising to the maximum at
     *  three times the need; at least 20 ticks. */
    public static int ticks(double strength, double need, double minSeconds, double maxSeconds) {
        // Swapped minimum and maximum are put in order.
        double lo = Math.min(minSeconds, maxSeconds);
        double hi = Math.max(minSeconds, maxSeconds);
        // For need 6 with 10 to 60 seconds: strength 6 gives 200 ticks, 12 gives 700, and 18 or
        // more gives 1200; a need of 0 or less always uses the minimum.
        double over = need > 0 ? clamp((strength / need - 1.0) / 2.0, 0.0, 1.0) : 0.0;
        return Math.max(20, (int) Math.round((lo + (hi - lo) * over) * 20.0));
    }
}
