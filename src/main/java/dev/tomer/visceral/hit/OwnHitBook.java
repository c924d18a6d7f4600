/*
 * Keeps a ledger of hits shown locally and pairs each later server ping for a target with one of
 * them. shown records a hit and starts the per-target cooldown that mayShow checks. heard claims
 * the matching entry and eases a running round-trip estimate that sets how late a ping may still
 * match. shown, heard and waiting prune first, so anything older than a second never matches.
 */
package dev.tomer.visceral.hit;

import javax.annotation.Nullable;

/**
 * The {@link OwnHits} timeline, as a value that can be exercised without a client running. Pure.
 *
 * <p>Hits shown locally are remembered, and each later ping from the server is matched against what
 * was already shown.
 */
public final class OwnHitBook {
    public static final double KEPT = 1.0;
    public static final double COOLDOWN = 0.5;

    /** The starting trip estimate, in seconds. */
    static final double FIRST_TRIP = 0.3;

    /** How far past the measured trip a shown hit waits for the ping before it is given up for lost. */
    static final double TRIPS = 1.5;

    /** Added on top of that wait. */
    static final double SLACK = 0.100;

    /** A shown hit waiting for its ping. */
    public record Shown(int target, double time, boolean gore) {}

    private final java.util.Map<Integer, java.util.ArrayDeque<Shown>> waiting = new java.util.HashMap<>();
    private final java.util.Map<Integer, Double> lastShown = new java.util.HashMap<>();

    private double trip = FIRST_TRIP;

    /**
     * Whether a hit may be shown now: the mob is not already flinching and none was shown on it within
     * the cooldown.
     */
    public boolean mayShow(int target, int hurtTime, double now) {
        Double last = lastShown.get(target);
        return hurtTime <= 0 && (last == null || now - last >= COOLDOWN);
    }

    /** Remembers what was just shown, dropping the oldest past eight per mob. */
    public void shown(int target, double now, boolean gore) {
        prune(now);
        java.util.ArrayDeque<Shown> list = waiting.computeIfAbsent(target, t -> new java.util.ArrayDeque<>());
        // Keeps at most eight waiting per target; the oldest is dropped without ever being
        // matched.
        if (list.size() >= 8) list.removeFirst();
        list.addLast(new Shown(target, now, gore));
        lastShown.put(target, now);
    }

    /**
     * A ping arrived: claim the hit it answers for, or null if none is waiting. The first hit whose
     * window it falls inside answers, otherwise the oldest; hits ahead of the match are dropped.
     */
    @Nullable
    public Shown heard(int target, double now) {
        prune(now);
        java.util.ArrayDeque<Shown> list = waiting.get(target);
        if (list == null || list.isEmpty()) return null;
        Shown match = null;
        for (Shown s : list) {
            // With the starting trip of 0.3 s the window is 0.3 × 1.5 + 0.1 = 0.55 s, so a hit
            // shown 0.6 s ago is passed over for a newer one inside the window.
            if (now - s.time() <= trip * TRIPS + SLACK) {
                match = s;
                break;
            }
        }
        // Nothing inside the window: fall back to the oldest entry, which prune has kept within
        // the last second.
        if (match == null) match = list.peekFirst();
        // Removes from the front up to and including the match, comparing by identity, so an equal
        // record sitting earlier does not end the loop.
        while (!list.isEmpty() && list.removeFirst() != match) {}
        if (list.isEmpty()) waiting.remove(target);
        // Ease the trip estimate a quarter of the way toward this measurement.
        trip += (Math.max(0.0, now - match.time()) - trip) * 0.25;
        return match;
    }

    /** Whether any shown hit on this mob is still waiting for its ping. */
    public boolean waiting(int target, double now) {
        prune(now);
        java.util.ArrayDeque<Shown> list = waiting.get(target);
        return list != null && !list.isEmpty();
    }

    public double trip() {
        return trip;
    }

    /** Drops waits and cooldowns older than a second, and mobs with nothing left waiting. */
    public void prune(double now) {
        java.util.Iterator<java.util.ArrayDeque<Shown>> it = waiting.values().iterator();
        while (it.hasNext()) {
            java.util.ArrayDeque<Shown> list = it.next();
            while (!list.isEmpty() && now - list.peekFirst().time() > 1.0) list.removeFirst();
            if (list.isEmpty()) it.remove();
        }
        lastShown.values().removeIf(t -> now - t > 1.0);
    }

    public void clear() {
        waiting.clear();
        lastShown.clear();
        trip = FIRST_TRIP;
    }
}
