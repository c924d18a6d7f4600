/*
 * Holds the stateless rules of the sand transition: the verdict a blow yields, the response that
 * verdict maps to, the timed stages a transition goes through, and two strength curves. Tally is
 * the only stateful part; it keeps a small ring of recent head and torso blows and decides when
 * they add up to a loss.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.combat.BodyRegion;

import java.util.Arrays;

/**
 * Pure rules for a sand player: the verdict of a blow, the response to it, and the stages and
 * timing of the sand transition.
 */
public final class SandControl {
    private SandControl() {}

    public enum Verdict { NONE, LOSE, LIMB }

    /** What a verdict does to the player: a wound, a cut limb, or being floored. */
    public enum Response { WOUND, LIMB, FLOORED }

    /**
     * LIMB maps to a cut limb, LOSE floors the player, and NONE is only a wound.
     */
    public static Response response(final Verdict verdict) {
        return switch (verdict) {
            case LIMB -> Response.LIMB;
            case LOSE -> Response.FLOORED;
            case NONE -> Response.WOUND;
        };
    }

    /** Whether the body comes apart: only when the player is dead. */
    public static boolean comesApart(final Response response, final boolean dead) {
        return dead;
    }

    // --- tuning ----------------------------------------------------------------------------
    /** Seconds until a transition ends with the body standing again. */
    public static final double LOST_SECONDS = 6;
    /** Ticks over which head and torso blows add up in a {@link Tally}. */
    public static final int WINDOW_TICKS = 30;
    /** Head damage summed over the window that floors the player. */
    public static final float HEAD_LOSS = 6f;
    /** Share of a head blow that counts when it is not to the brain. */
    public static final float FACE_SHARE = 0.5f;
    /** Torso damage summed over the window that floors the player. */
    public static final float TORSO_LOSS = 14f;
    /** One limb blow of at least this much cuts the limb; smaller ones do nothing. */
    public static final float LIMB_GIB = 10f;
    public static final int DEBOUNCE_TICKS = 10;

    // --- independent event clocks ----------------------------------------------------------

    public static final double FALL_MAX = 1.0;
    public static final double FALL_NONE = 0.25;

    // --- the transition --------------------------------------------------------------------

    /** Seconds into the transition at which the body starts to reform. */
    public static double reformAt() {
        return 4.6;
    }

    public static int reformTicks() {
        // 4.6 seconds at 20 ticks a second, 92 ticks.
        return (int) Math.round(reformAt() * 20);
    }

    /** Ticks until the transition is over. */
    public static int endTicks() {
        // 6 seconds at 20 ticks a second, 120 ticks.
        return (int) Math.round(LOST_SECONDS * 20);
    }

    /** Seconds after the fall ends before the dissolve stage ends is counted from. */
    public static final double DISSOLVE_LEAD = 0.5;

    /** Seconds the dissolve stage takes. */
    public static final double DISSOLVE_SECONDS = 1.3;

    public static final double GIB_DISSOLVE_DELAY = 0.3;

    public static final double GIB_TO_SAND = 0.8;

    /**
     * The stage of a sand transition {@code seconds} in, with the fall having ended at {@code fell}
     * (negative while still falling). A dead body stays in the heap.
     */
    public static Stage stage(final double seconds, final double fell, final boolean dead) {
        // With the fall ending at 1.0 s, stages are FALL until 1.0, DISSOLVE until 2.8, HEAP until
        // 4.6, REFORM until 6, then STANDING; a late fall at 3.5 dissolves until 5.3 and goes
        // straight to REFORM.
        if (fell < 0 || seconds < fell) return Stage.FALL;
        if (seconds < fell + DISSOLVE_LEAD + DISSOLVE_SECONDS) return Stage.DISSOLVE;
        if (dead || seconds < reformAt()) return Stage.HEAP;
        return seconds < LOST_SECONDS ? Stage.REFORM : Stage.STANDING;
    }

    public enum Stage { FALL, DISSOLVE, HEAP, REFORM, STANDING }

    // --- the tally --------------------------------------------------------------------------

    /**
     * Recent head and torso damage, kept in a ring of the last 16 blows and summed over
     * {@link #WINDOW_TICKS}.
     */
    public static final class Tally {
        /**
         * Long.MIN_VALUE in at marks an empty slot; checking it first keeps the tick subtraction
         * from overflowing.
         */
        private final long[] at = new long[16];
        private final float[] head = new float[16];
        private final float[] torso = new float[16];
        private int next;

        public Tally() {
            clear();
        }

        /**
         * Records a blow and returns its verdict: LIMB for a big enough limb blow, LOSE when head or
         * torso damage within the window reaches its line, else NONE.
         */
        public Verdict blow(final long tick, final BodyRegion kind, final boolean mace, final float f) {
            if (kind == null || f <= 0) return Verdict.NONE;
            // Limb blows are judged alone and never enter the ring, so they add nothing to head or
            // torso totals.
            if (kind.isLimb()) return f >= LIMB_GIB ? Verdict.LIMB : Verdict.NONE;
            final int i = next;
            // After 16 recorded blows the oldest slot is overwritten, even if it is still inside
            // the window.
            next = (next + 1) % at.length;
            at[i] = tick;
            // A head blow without a mace counts half, so two such 6-damage blows within 30 ticks
            // sum to 6 and floor the player.
            head[i] = kind == BodyRegion.HEAD ? f * (mace ? 1f : FACE_SHARE) : 0;
            torso[i] = kind == BodyRegion.TORSO ? f : 0;
            float h = 0, t = 0;
            for (int k = 0; k < at.length; k++)
                if (at[k] != Long.MIN_VALUE && tick - at[k] < WINDOW_TICKS && tick >= at[k]) {
                    h += head[k];
                    t += torso[k];
                }
            // The small tolerance keeps float sums that fall a hair short of the line from missing
            // it.
            if (h >= HEAD_LOSS - 1e-4f || t >= TORSO_LOSS - 1e-4f) {
                clear(); // a floored player starts a fresh window
                return Verdict.LOSE;
            }
            return Verdict.NONE;
        }

        public void clear() {
            Arrays.fill(at, Long.MIN_VALUE);
            Arrays.fill(head, 0f);
            Arrays.fill(torso, 0f);
        }
    }

    /** Strength for an impact amount, clamped to [0.8, 2.5]. */
    public static float strength(final float kineticImpact) {
        // Impact divided by 10: 15 gives 1.5, while 5 is lifted to 0.8.
        return (float) Math.max(0.8, Math.min(2.5, kineticImpact / 10.0));
    }

    /** Blast strength falling off with distance, clamped to [0.6, 2.5]. */
    public static float blastStrength(final double distance) {
        // Three over distance, with distances under 1 treated as 1: distance 2 gives 1.5, and 10
        // gives 0.3, lifted to 0.6.
        return (float) Math.max(0.6, Math.min(2.5, 3.0 / Math.max(1, distance)));
    }
}
