/*
 * Pure functions for eaten sand. The eaten amount fills lost holes first, then glass holes, and
 * whatever is left becomes bonus. Bonus grows the scale toward 1+MAX_EXTRA and shrinks over time
 * by exponential decay.
 */
package dev.tomer.visceral.chem;

/** Splits eaten sand into lost holes, glass holes and a decaying bonus, and scales by that bonus. */
public final class SandAppetite {

    private SandAppetite() {
    }

    /** Bonus scale: how much bonus gives about 63% of the extra. */
    public static final double PER = 250.0;
    /** A decayed bonus below this is treated as zero. */
    static final double GONE = 0.5;

    /** What an amount eaten went to: lost holes first, then glass holes, the rest bonus. */
    public record Split(int lost, int glass, int bonus) {
    }

    public static Split split(int eaten, int lostHoles, int glassHoles) {
        int e = Math.max(0, eaten);
        // Negative inputs count as 0. Example: eaten 10 with 3 lost and 4 glass holes gives
        // Split(3, 4, 3).
        int a = Math.min(e, Math.max(0, lostHoles));
        int b = Math.min(e - a, Math.max(0, glassHoles));
        return new Split(a, b, e - a - b);
    }

    /** The most extra scale the bonus can add. */
    public static final double MAX_EXTRA = 0.6;

    /** The scale for a bonus, approaching 1 + MAX_EXTRA. */
    public static double scale(double bonus) {
        // Example: a bonus of 250 gives 1+0.6*(1-e^-1) ≈ 1.379.
        return bonus <= 0 ? 1 : 1 + MAX_EXTRA * (1 - Math.exp(-bonus / PER));
    }

    /** The bonus left after exponential decay over the given seconds with time constant tau. */
    public static double decay(double bonus, double seconds, double tau) {
        if (bonus <= 0) {
            return 0;
        }
        // tau is floored at 0.1, and negative seconds mean no decay. Example: bonus 10 over 10 s
        // with tau 10 leaves ≈ 3.68.
        double left = bonus * Math.exp(-Math.max(0, seconds) / Math.max(0.1, tau));
        return left < GONE ? 0 : left;
    }
}
