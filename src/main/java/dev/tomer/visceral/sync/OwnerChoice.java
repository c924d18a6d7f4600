/*
 * Picks the player id that should stream a body, from candidate records the caller supplies.
 * Choose makes a fresh pick; next keeps the current owner where it can and otherwise falls back to
 * choose. Unmodded candidates are skipped at every step, and NONE (-1) means no one qualifies.
 */
package dev.tomer.visceral.sync;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Picks which modded player streams a body: the grabber, then {@code self}, then a nearby killer,
 * then the nearest modded tracker in range.
 */
public final class OwnerChoice {

    /** One candidate player, as far as the choice needs to know about them. */
    public record Candidate(int playerId, double distSq, boolean modded) {}

    public static final int NONE = -1;

    /** Ranges in blocks, compared against squared distances: for the killer and for other trackers. */
    public static final double KILLER_RANGE = 48.0;
    public static final double RANGE = 64.0;

    /** How far the current owner may be and still keep the body. */
    public static final double KEEP_RANGE = 80.0;

    private OwnerChoice() {}

    /**
     * In priority order: a modded grabber, a modded {@code self}, a modded killer within
     * {@link #KILLER_RANGE}, the nearest modded tracker within {@link #RANGE}, else {@link #NONE}.
     */
    public static int choose(@Nullable Candidate grabber, @Nullable Candidate self, @Nullable Candidate killer,
                             List<Candidate> trackers) {
        if (grabber != null && grabber.modded()) return grabber.playerId();
        if (self != null && self.modded()) return self.playerId();

        // The killer outranks trackers only within 48 blocks, a squared distance of 2304; at
        // distSq 2500 (50 blocks) the choice falls through to the tracker scan.
        boolean durable = killer != null && killer.modded() && killer.distSq() <= KILLER_RANGE * KILLER_RANGE;
        if (durable) return killer.playerId();
        Candidate best = null;
        for (var t : trackers) {
            // Strict less-than keeps the earlier tracker on equal distance, so list order breaks
            // ties.
            if (t.modded() && t.distSq() <= RANGE * RANGE
                    && (best == null || t.distSq() < best.distSq())) best = t;
        }
        return best == null ? NONE : best.playerId();
    }

    /**
     * As {@link #choose}, except that a modded {@code current} owner keeps the body while within
     * {@link #KEEP_RANGE}, so ownership does not flip between close candidates.
     */
    public static int next(@Nullable Candidate current, @Nullable Candidate grabber, @Nullable Candidate self,
                           @Nullable Candidate killer, List<Candidate> trackers) {
        if (grabber != null && grabber.modded()) return grabber.playerId();
        if (self != null && self.modded()) return self.playerId();
        // Ranked below grabber and self but above the killer. The 80-block keep range exceeds the
        // 64-block pick range, so an owner who moves past 64 blocks keeps the body until 80.
        if (current != null && current.modded() && current.distSq() <= KEEP_RANGE * KEEP_RANGE) return current.playerId();
        // Grabber and self were already checked, so they are passed as null.
        return choose(null, null, killer, trackers);
    }
}
