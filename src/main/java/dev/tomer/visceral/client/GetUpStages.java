/*
 * Splits a rise of fixed length into consecutive ROLL, KNEEL and STAND spans. For a time t since
 * the rise began, it answers which stage t is in, how far through that stage it is
 * (smoothstepped), and how much weight still lies on the ground. The constructor fixes the spans
 * from the style and a jitter, and choose picks the style from a random draw. Static helpers time
 * the stagger that may follow a rise: whether it happens, its sideways sway and the walking pace.
 */
package dev.tomer.visceral.client;

/**
 * The timing of a get-up: up to three stages (roll, kneel, stand) over one
 * clock, with eased progress within each stage.
 */
public final class GetUpStages {
    public enum Stage { ROLL, KNEEL, STAND, DONE }

    /** Length of the whole rise, in seconds. */
    public static final double MOB_SECONDS = 1.3;
    /**
     * Length of a player's whole rise, in seconds.
     */
    public static final double PLAYER_SECONDS = 1.6;

    /** Below this share of its health a mob staggers after rising. */
    public static final double HURT_HEALTH = 0.5;
    /** How long the stagger lasts, in seconds. */
    public static final double STAGGER_SECONDS = 1.0;

    /** The part of the rise a back-rise gives to the roll. */
    private static final double ROLL_SHARE = 0.25;

    /** The part of the rise a push-up gives to its first stage. */
    private static final double PUSH_SHARE = 0.2;

    /** How far the jitter may move the kneel's share. */
    private static final double JITTER = 0.07;
    /** The kneel's base share of what is left after the roll. */
    private static final double KNEEL_SHARE = 0.45;
    /** The lying weight left when the stand begins. */
    private static final double KNEEL_WEIGHT = 0.45;
    /**
     * Durations of the three stages, in seconds, summing to the whole rise. roll is 0 for styles
     * without a first stage, so for t of zero or more those styles never report ROLL.
     */
    private final double roll;
    private final double kneel;
    private final double stand;
    private final Style style;
    /** This rise's phase offset for the stagger sway. */
    private final double swayPhase;
    private final boolean leftLeads;

    public enum Style {
        /** Weight goes straight to the knees. */
        KNEEL,
        /** Push up off the hands first. */
        PUSH_UP,
        /** Backward rise: roll over onto the knees first. */
        ROLL_TO_KNEES,
        /** Backward rise through a sit-up. */
        SIT_UP,
    }

    public GetUpStages(boolean player, boolean onBack) {
        this(player, onBack ? Style.ROLL_TO_KNEES : Style.KNEEL, 0, 0, true);
    }
    /** @param jitter varies the kneel's share, clamped to −1..1 */
    public GetUpStages(boolean player, Style style, double jitter, double swayPhase, boolean leftLeads) {
        double total = player ? PLAYER_SECONDS : MOB_SECONDS;
        this.style = style;
        this.swayPhase = swayPhase;
        this.leftLeads = leftLeads;
        // Only ROLL_TO_KNEES and PUSH_UP get a first stage. PUSH_UP uses the ROLL span for its
        // push, even though rolls() reports false for it.
        roll = style == Style.ROLL_TO_KNEES ? total * ROLL_SHARE : style == Style.PUSH_UP ? total * PUSH_SHARE : 0;
        double rest = total - roll;
        // The kneel's share is 0.45 ± 0.07 scaled by the clamped jitter, plus 0.05 for SIT_UP, so
        // it stays within 0.38 to 0.57. For a mob rolling to its knees with no jitter: roll = 1.3
        // × 0.25 = 0.325, rest = 0.975, kneel ≈ 0.439 and stand ≈ 0.536.
        double share = KNEEL_SHARE + JITTER * Math.max(-1, Math.min(1, jitter))
            + (style == Style.SIT_UP ? 0.05 : 0);
        kneel = rest * share;
        // Stand keeps whatever's left.
        stand = rest - kneel;
    }

    /** Which rise style to use. Without variety or for non-bipeds, a body on
     *  its back rolls to its knees and one on its front kneels. */
    public static Style choose(boolean onBack, boolean biped, boolean variety, double roll) {
        if (!variety || !biped) return onBack ? Style.ROLL_TO_KNEES : Style.KNEEL;
        // roll is a draw compared against fixed thresholds: a body on its back sits up below 0.45,
        // and one on its front pushes up below 0.6.
        if (onBack) return roll < 0.45 ? Style.SIT_UP : Style.ROLL_TO_KNEES;
        return roll < 0.6 ? Style.PUSH_UP : Style.KNEEL;
    }
    public Style style() { return style; }
    public double swayPhase() { return swayPhase; }
    public boolean leftLeads() { return leftLeads; }

    public double total() { return roll + kneel + stand; }

    public boolean rolls() { return style == Style.ROLL_TO_KNEES; }

    /** Where this stage starts on the clock. */
    public double start(Stage s) {
        return switch (s) {
            case ROLL -> 0;
            case KNEEL -> roll;
            case STAND -> roll + kneel;
            case DONE -> total();
        };
    }

    /** The stage at time {@code t} into the rise. */
    public Stage stageAt(double t) {
        if (t < roll) return Stage.ROLL;
        if (t < roll + kneel) return Stage.KNEEL;
        // Any t at or past the total is DONE, and the bounds are half-open, so a t exactly at a
        // stage's start belongs to that stage.
        return t < total() ? Stage.STAND : Stage.DONE;
    }

    /** Progress within the current stage, eased over that stage's span. */
    public double progress(double t) {
        Stage s = stageAt(t);
        if (s == Stage.DONE) return 1;
        double length = switch (s) {
            case ROLL -> roll;
            case KNEEL -> kneel;
            default -> stand;
        };
        // For t of zero or more, a stage is only reported when its span is nonzero, so the divisor
        // is never zero there. Halfway through any stage, progress is ease(0.5) = 0.5.
        return ease((t - start(s)) / length);
    }

    /** How much weight is still lying: 1 on the floor, 0 standing. */
    public double lyingWeight(double t) {
        // Before the rise starts, the body lies fully.
        if (t <= 0) return 1;
        return switch (stageAt(t)) {
            case ROLL -> 1;
            // Kneeling lowers the weight from 1 to 0.45, equal to KNEEL_WEIGHT, so standing picks
            // up where kneeling ends and falls to 0.
            case KNEEL -> 1 - 0.55 * progress(t);
            case STAND -> KNEEL_WEIGHT * (1 - progress(t));
            case DONE -> 0;
        };
    }

    /** Sideways sway while staggering; nonzero only between 0 and STAGGER_SECONDS. */
    public static double staggerSway(double since) { return staggerSway(since, 0); }
    /** Walking pace while staggering, eased from 0.45 up to full. */
    public static double stepPace(double since) {
        if (since < 0) return 0.45;
        // Pace is 0.45 at since 0 and 0.725 halfway through the stagger (ease 0.5), and stays at 1
        // from STAGGER_SECONDS on.
        return 0.45 + 0.55 * ease(since / STAGGER_SECONDS);
    }
    public static double staggerSway(double since, double phase) {
        if (since < 0 || since >= STAGGER_SECONDS) return 0;
        double fade = 1 - since / STAGGER_SECONDS;
        // Ramp in over the first 0.1 s so the sway doesn't start at full strength.
        double in = Math.min(1, since / 0.1);
        // A 1.5 Hz sine of amplitude 0.09, shifted by phase and scaled by the squared remaining
        // fraction. Halfway through, the fade squared is 0.25, so the peak sway is about 0.0225.
        return 0.09 * Math.sin(since * Math.PI * 2 * 1.5 + phase) * fade * fade * in;
    }

    public static boolean staggers(boolean player, double healthShare) {
        // Players never stagger; a mob staggers when its health share is below half.
        return !player && healthShare < HURT_HEALTH;
    }

    /** Smoothstep of {@code x}, clamped to 0..1. */
    static double ease(double x) {
        double c = Math.max(0, Math.min(1, x));
        // Flat at both ends and symmetric about the middle: ease(0.25) = 0.15625 and ease(0.5) =
        // 0.5.
        return c * c * (3 - 2 * c);
    }
}
