/*
 * Keeps a client-side table of recent crushes by entity id. note records a squeeze, tier and time,
 * and of looks one up, treating marks older than WAIT seconds as gone. Old marks are pruned only
 * when a new one is noted, so of checks their age itself. clear empties the table.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.size.CrushMath;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Recent crushes by entity id: how much each was squeezed, its tier, and when.
 */
public final class CrushMarks {

    /** Seconds a mark is kept before it is forgotten. */
    static final double WAIT = 3.0;

    public record Mark(double squeeze, CrushMath.Tier tier, double at) {}

    private static final Map<Integer, Mark> MARKS = new HashMap<>();

    private CrushMarks() {}

    static void note(int id, float squeeze, byte tier, double now) {
        // ignore non-finite or non-positive squeezes; cap the rest
        if (!Float.isFinite(squeeze) || squeeze <= 0.0F) return;
        MARKS.values().removeIf(m -> now - m.at > WAIT);
        // A later crush of the same id replaces the earlier mark, and the squeeze is capped, e.g.
        // 5000 is stored as 1000.
        MARKS.put(id, new Mark(Math.min(squeeze, 1000.0), CrushMath.Tier.of(tier), now));
    }

    /** The mark for {@code id}, or null when there is none, it is older than
        {@link #WAIT}, or it lies more than a second in the future. */
    @Nullable
    static Mark of(int id, double now) {
        var m = MARKS.isEmpty() ? null : MARKS.get(id);
        // With now at 10, a mark at 6.5 is too old and a mark at 12 is too far ahead.
        return m != null && !(now - m.at > WAIT) && !(now < m.at - 1) ? m : null;
    }

    static void clear() {
        MARKS.clear();
    }
}
