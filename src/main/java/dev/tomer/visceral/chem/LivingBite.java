/*
 * Accumulates how much of each body region has been eaten and judges whether that kills. Callers
 * keep an eaten vector from fresh() and pass it to bite together with per-region taken amounts and
 * sizes. bite changes the vector in place and then hands it to toll, which can also be called
 * alone to re-read a vector. Every input passes through good(), so NaN, infinities and negatives
 * count as zero.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.combat.BodyRegion;

/**
 * The arithmetic of being eaten alive. The eaten vector holds, per body region plus one extra
 * neck slot, the fraction already eaten; {@link #toll} turns it into a verdict.
 */
public final class LivingBite {

    /** Eaten fraction of the head that kills. */
    public static final double HEAD_GONE = 0.50;
    /** Eaten fraction of the neck that kills. */
    public static final double NECK_THROUGH = 0.80;
    /** Eaten fraction of the torso that kills. */
    public static final double TRUNK_GONE = 0.60;
    /** Size-weighted eaten fraction of the whole body that kills. */
    public static final double BODY_GONE = 0.40;
    /** Bites at or below this share of a region are ignored. */
    public static final double GRAZE = 0.02;

    /** Slot index of the neck: one past the body regions. */
    public static final int NECK = BodyRegion.values().length;
    /** Length of the eaten vector: the regions plus the neck. */
    public static final int SLOTS = NECK + 1;

    /** Fraction of max health a blow deals when not a boss. */
    public static final double PLAYER_BLOW = 0.50;
    /** Fraction of max health a blow deals for a boss. */
    public static final double BOSS_BLOW = 0.25;

    private LivingBite() {}

    /** How the eaten body died, if it did. */
    public enum Death { NONE, HEAD, NECK, TRUNK, BODY;

        /** Either head death: the head itself or the neck. */
        public boolean head() { return this == HEAD || this == NECK; }

    }

    /** The verdict and the eaten fractions it was drawn from. */
    public record Toll(Death death, double head, double neck, double trunk, double total) {
        public static final Toll NONE = new Toll(Death.NONE, 0, 0, 0, 0);
    }

    /** A new, empty eaten vector. */
    public static double[] fresh() { return new double[SLOTS]; }

    /**
     * Adds each region's bitten share (taken / size, capped at 1) to {@code eaten}, skipping
     * shares at or below {@link #GRAZE}. The neck only counts when the body has a head.
     */
    public static Toll bite(double[] eaten, double[] taken, double[] size, double neck) {
        // Only the first NECK entries are per-region, and the loop stops at the shorter input, so
        // short arrays are tolerated; eaten must still hold SLOTS entries. Example: size 4 and
        // taken 0.06 give 0.015, which is below GRAZE and ignored, while taken 0.5 adds 0.125.
        int n = Math.min(NECK, Math.min(taken.length, size.length));
        for (int i = 0; i < n; i++) {
            double s = good(size[i]);
            // A zero-size region cannot be bitten, which also avoids dividing by zero.
            if (s <= 0) continue;
            double add = Math.min(1.0, good(taken[i]) / s);
            if (add > GRAZE) eaten[i] = Math.min(1.0, good(eaten[i]) + add);
        }
        if (good(size[BodyRegion.HEAD.ordinal()]) > 0) {
            // Unlike the regions, the neck argument is already a fraction and is not divided by a
            // size.
            double add = Math.min(1.0, good(neck));
            if (add > GRAZE) eaten[NECK] = Math.min(1.0, good(eaten[NECK]) + add);
        }
        return toll(eaten, size);
    }

    /**
     * Folds the eaten vector into a {@link Toll}, weighting regions by size. Without a head the
     * head and neck count as zero and only the whole-body threshold can kill.
     */
    public static Toll toll(double[] eaten, double[] size) {
        int n = Math.min(NECK, size.length);
        double total = 0, claimed = 0;
        for (int i = 0; i < n; i++) {
            double w = good(size[i]);
            total += w;
            claimed += w * Math.min(1.0, good(eaten[i]));
        }
        boolean head = good(size[BodyRegion.HEAD.ordinal()]) > 0;
        double headFrac = head ? Math.min(1.0, good(eaten[BodyRegion.HEAD.ordinal()])) : 0.0;
        double neckFrac = head ? Math.min(1.0, good(eaten[NECK])) : 0.0;
        double trunkFrac = Math.min(1.0, good(eaten[BodyRegion.TORSO.ordinal()]));
        // Example: with regions sized 1 and 3, the first fully eaten and the second untouched,
        // claimed/total is 1/4 = 0.25, short of BODY_GONE.
        double totalFrac = total > 0 ? claimed / total : 0.0;

        Death death = Death.NONE;
        // The checks run in a fixed priority, so a vector past both the neck and head thresholds
        // reports NECK.
        if (head && neckFrac >= NECK_THROUGH) death = Death.NECK;
        else if (head && headFrac >= HEAD_GONE) death = Death.HEAD;
        else if (head && trunkFrac >= TRUNK_GONE) death = Death.TRUNK;
        else if (totalFrac >= BODY_GONE) death = Death.BODY;
        return new Toll(death, headFrac, neckFrac, trunkFrac, totalFrac);
    }

    /** Damage of one blow: a fraction of max health, with max health floored at 1. */
    public static float blow(boolean boss, float maxHealth) {
        // A player with max health 20 takes 10 per blow and a boss takes 5; a max health of 0 is
        // floored to 1, giving 0.5.
        return (float) ((boss ? BOSS_BLOW : PLAYER_BLOW) * Math.max(1f, maxHealth));
    }

    /** Non-finite values become 0 and negatives clamp to 0. */
    private static double good(double v) { return Double.isFinite(v) ? Math.max(0, v) : 0; }
}
