/*
 * Records when a mob id was marked and lets one later check consume that mark, accepting it only
 * within a time window around the check.
 */
package dev.tomer.visceral.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Client-side ash marks: mob ids marked with the time they were marked, each
 * consumed by a single {@link #ashOf} check.
 */
public final class FireAshClient {
    /** How long a mark stays valid. */
    static final double WAIT = 3.0;
    /** Mob id → the time it was marked. */
    private static final Map<Integer, Double> ASHED = new HashMap<>();

    private FireAshClient() {}

    /** Marks this mob id with the current time. */
    public static void mark(int id) {
        // Keep the map bounded.
        if (ASHED.size() > 256) ASHED.clear();
        ASHED.put(id, RenderState.now());
    }

    /**
     * Consumes the mark for {@code id}: true when it was made at most {@link #WAIT}
     * before {@code now}, and no more than a second after it.
     */
    static boolean ashOf(int id, double now) {
        if (ASHED.isEmpty()) return false;
        // The mark is removed even when the window test fails, so a stale mark cannot be checked
        // twice.
        Double at = ASHED.remove(id);
        // With WAIT at 3.0, a mark made at 10.0 passes for any now from 9.0 up to 13.0.
        return at != null && now - at <= WAIT
                // a mark from the future counts only within a second
                && now >= at - 1.0;
    }

    /** Forgets all marks. */
    static void clear() { ASHED.clear(); }
}
