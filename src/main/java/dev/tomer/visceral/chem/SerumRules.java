/*
 * Plain functions over numbers, booleans and Body values, with no game state, so each rule returns
 * the same answer for the same inputs. Numeric inputs go through finite before any arithmetic: a
 * NaN or infinite value becomes a fallback, and anything else is clamped to a range, so the
 * results stay finite.
 */
package dev.tomer.visceral.chem;

import javax.annotation.Nullable;

/**
 * The serum rules that have no business in a player module.
 *
 * <p>Nothing here touches the game, so every rule can be tested by passing its
 * cases in directly. A serum's identity is a {@link Body}, which is a name rather
 * than an effect instance.
 */
public final class SerumRules {
    /** Upper bound on a body's mass. */
    public static final double MOST_MASS = 4096;

    private SerumRules() {
    }

    /**
     * What a body is made of, as far as the serum rules care.
     */
    public enum Body {FLESH, IRON, STONE, SAND, HERO, CARNIVORE;
        /**
         * No form means plain flesh, and DIAMOND folds into IRON, so both count as one body for
         * the rules.
         */
        public static Body of(@Nullable MaterialForm f) {
            if (f == null) return FLESH;
            return switch (f) {
                case IRON, DIAMOND -> IRON;
                case STONE -> STONE;
                case SAND -> SAND;
                case CARNIVORE -> CARNIVORE;
            };
        }
    }

    /**
     * A body is coming in; one may already be there.
     *
     * <p>Returns the body that has to go, or null when nothing has to go.
     */
    @Nullable
    public static Body replaces(Body incoming, Body now) {
        // For example, IRON coming in over STONE returns STONE. The same body twice, or FLESH on
        // either side, returns null.
        return (incoming != Body.FLESH && now != Body.FLESH && incoming != now) ? now : null;
    }

    /**
     * Whether permanence survives the swap: only if it was kept before and a body
     * was replaced.
     */
    public static boolean keptAfter(boolean keptBefore, @Nullable Body replaced) {
        // If nothing was replaced, permanence ends even when it was kept before.
        return keptBefore && replaced != null;
    }

    /**
     * Body mass from the form's mass and the size's mass, clamped to {@link #MOST_MASS}.
     */
    public static double bodyMass(double formMass, double sizeMass) {
        // For example, form 2 and size 3000 give 6000, clamped to 4096. A NaN form mass counts as
        // 1.
        double f = finite(formMass, 1, .01, 100);
        double s = finite(sizeMass, 1, 1e-6, MOST_MASS);
        return Math.min(MOST_MASS, f * s);
    }

    /** Whether a giant's blow throws its target; a hero's blow does not. */
    public static boolean giantBlowThrows(boolean heroBlow) {
        return !heroBlow;
    }

    /**
     * A stone body's fall: the distance is divided by the scale for a large body,
     * and a small body takes a share of s squared.
     *
     * @return {fallen, share}
     */
    public static float[] stoneFall(float blocks, double scale) {
        // For example, 10 blocks at scale 2 give {5, 1}, and at scale 0.5 give {10, 0.25}.
        // Negative or NaN blocks count as 0.
        double s = finite(scale, 1, .001, 1000);
        float b = Float.isFinite(blocks) ? Math.max(0, blocks) : 0;
        float fallen = s > 1 ? (float) (b / s) : b;
        float share = s < 1 ? (float) (s * s) : 1;
        return new float[]{fallen, share};
    }

    /** Rubble a falling body leaves, scaled with the body's area and clamped to 4..160. */
    public static int rubble(double scale) {
        // For example, scale 1 gives 12. Scale 0.5 gives 3, raised to 4. Scale 4 gives 192, cut to
        // 160.
        double s = finite(scale, 1, .001, 1000);
        return (int) Math.max(
                4,
                Math.min(
                        160,
                        Math.round(12 * s * s)));
    }

    /**
     * Loose sand an impact kicks up, scaled with the body.
     */
    public static float looseSize(float loose, double scale) {
        // Only the scale is cleaned, to .001..1000, or to 1 when not finite. loose itself passes
        // through unclamped.
        return (float) (loose * finite(scale, 1, .001, 1000));
    }

    /** Heat reaches a sand body unless it is fire and the body resists fire. */
    public static boolean heatReachesSand(boolean fireType, boolean resistant) {
        // Only fire against a fire-resistant body is kept out; any other heat always reaches the
        // body.
        return !fireType || !resistant;
    }

    /** A loss kills unless the body is immortal. */
    public static boolean lossKills(boolean lost, boolean immortal) {
        return lost && !immortal;
    }

    /**
     * Whether a body can freeze: flesh, hero and carnivore bodies can.
     */
    public static boolean freezes(Body body) {
        return body == Body.FLESH || body == Body.HERO || body == Body.CARNIVORE;
    }

    /**
     * Whether the carnivore serum can take a body: iron, stone and sand cannot be taken.
     */
    public static boolean takesCarnivore(Body now) {
        return now != Body.IRON && now != Body.STONE && now != Body.SAND;
    }

    /** Clamps a value into range; a non-finite value gets the fallback. */
    public static double finite(double v, double fallback, double min, double max) {
        // The fallback is returned as given, without clamping.
        if (!Double.isFinite(v))
            return fallback;
        return Math.max(min, Math.min(max, v));
    }
}
