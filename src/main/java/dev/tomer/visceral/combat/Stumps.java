/*
 * Turns the cut levels of both hips into a Stance and derives pose and hitbox numbers from it. of
 * builds the Stance once from the two levels and the leg length, using LimbCut for how much leg
 * each level leaves. hitboxHeight, dip and roll then only read that Stance. dip yields the
 * per-frame dip that roll takes as its input. Every method is a pure static function.
 */
package dev.tomer.visceral.combat;

/**
 * What a kept stump costs the body: how low it sits, and how far over.
 *
 * <p>These turn two hip cut levels and the leg length into the pose numbers
 * the renderers draw, and into the hitbox height.</p>
 */
public final class Stumps {
    /** The legs' share of the body height. */
    public static final double LEG_SHARE = 0.375;

    /** How far over the body rolls for a gone leg, at most. */
    public static final double MAX_ROLL = Math.toRadians(10);

    /** The smallest a standing hitbox gets. */
    public static final float MIN_HEIGHT = 0.35F;

    private Stumps() {
    }

    /**
     * One body's stump numbers, in blocks unless named otherwise.
     *
     * @param drop     how far the body sits lower, from the shorter loss of
     *                 the two legs
     * @param limp     the difference between the two legs' losses
     * @param shortSide -1 left, 0 none (same length), 1 right
     * @param kneel    both legs lost their lower parts
     */
    public record Stance(double drop, double limp, int shortSide, boolean kneel) {
        public static final Stance NONE = new Stance(0, 0, 0, false);

        public boolean any() {
            // The small tolerance keeps float noise from counting as a stance.
            return drop > 0.0001 || limp > 0.0001;
        }

        /** How far the hitbox is lowered: the drop plus half the limp. */
        public double hitboxDrop() {
            return drop + 0.5 * limp;
        }
    }

    /** Blocks of leg a cut removed, for a leg of this length. */
    public static double missing(int level, double legLength) {
        // Negative leg lengths count as zero.
        return (1 - LimbCut.remaining(level)) * Math.max(0, legLength);
    }

    /**
     * The stance for two hips and a leg length. Either level at 4 or below:
     * no stance.
     */
    public static Stance of(int leftLevel, int rightLevel, double legLength) {
        if (leftLevel <= 4 || rightLevel <= 4) {
            return Stance.NONE;
        }
        double left = missing(leftLevel, legLength);
        double right = missing(rightLevel, legLength);
        // The drop is the smaller loss, so the body rests on the longer leg. Example: losses of
        // 0.2 and 0.5 give drop 0.2 and limp 0.3.
        double drop = Math.min(left, right);
        double limp = Math.abs(left - right);
        // The 1e-6 tolerance keeps nearly equal losses at side 0, which later means no roll.
        int side = left > right + 1.0e-6 ? -1 : right > left + 1.0e-6 ? 1 : 0;
        // Kneeling needs both hips' lower parts gone; one lost lower part alone is only a limp.
        boolean kneel = LimbCut.lowerGone(leftLevel) && LimbCut.lowerGone(rightLevel);
        return new Stance(drop, limp, side, kneel);
    }

    /**
     * The standing hitbox height for a mob of this height: lowered by the
     * hitbox drop, floored at {@link #MIN_HEIGHT} (or the height itself when
     * that is smaller).
     */
    public static float hitboxHeight(Stance s, float height) {
        // Example: height 1.8 with drop 0.2 and limp 0.3 gives 1.8 - 0.35 = 1.45. A height of 0.3
        // stays 0.3, because the floor drops to the height itself.
        return (float) Math.max(Math.min(height, MIN_HEIGHT),
            height - s.hitboxDrop());
    }

    /**
     * How far the body dips at this point in the gait cycle.
     *
     * <p>{@code amount} (clamped to 0..1) scales how much the dip swings
     * around half the limp; at 0 it stays at half the limp.</p>
     */
    public static double dip(Stance s, double phase, double amount) {
        if (s.limp() <= 1.0e-6) {
            return 0;
        }
        // NaN in amount is not caught by this clamp.
        double a = Math.max(0, Math.min(1, amount));
        // 1 at the short leg's stride, 0 at the other's.
        double onShort = 0.5 + 0.5 * Math.cos(phase + (s.shortSide() < 0 ? Math.PI : 0));
        // Example: limp 0.4 at amount 1 swings between 0 and 0.4; at amount 0.5 it swings between
        // 0.1 and 0.3.
        return s.limp() * (0.5 + (onShort - 0.5) * a);
    }

    /**
     * The roll toward the short leg at this dip, in radians: atan of the dip
     * over the hip span, capped at {@link #MAX_ROLL}; positive for a short
     * left leg.
     */
    public static double roll(Stance s, double dip, double halfWidth) {
        if (s.shortSide() == 0 || dip <= 0) {
            return 0;
        }
        // The half width is floored at 0.05. Example: dip 0.1 over half width 0.25 gives
        // atan2(0.1, 0.5), about 11.3 degrees, which is capped to 10.
        double angle = Math.min(MAX_ROLL, Math.atan2(dip, 2 * Math.max(0.05, halfWidth)));
        // A short left leg gives a positive roll and a short right leg a negative one.
        return s.shortSide() < 0 ? angle : -angle;
    }
}
