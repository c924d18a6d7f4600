/*
 * Holds the last reported throw velocity per player id for WAIT seconds, capped at 60. A release
 * can take it once and start from whichever of it and its own velocity is faster. The class also
 * computes deadlines for fast states.
 */
package dev.tomer.visceral.client;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.joml.Vector3d;

final class GrabThrows {
    static final double WAIT = 1.0;
    static final double FAST_SECONDS = 4.0;
    static final double FAST_FROM = 28.0;
    private static final class Word {
        final Vector3d v;
        final double at;
        Word(Vector3d v, double at) { this.v = v; this.at = at; }
    }
    private static final Map<Integer, Word> WORDS = new HashMap<>();
    static final double HELD_FAST_FROM = 20.0;
    static final double HELD_FAST_SECONDS = 0.5;

    private GrabThrows() {
    }

    static void note(int player, Vector3d v, double now) {
        if (!v.isFinite()) return;

        // Each note purges entries older than WAIT for every player, not just this one.
        WORDS.values().removeIf(tell -> now - tell.at > WAIT);
        double max = 60.0;
        Vector3d kept = new Vector3d(v);
        if (kept.length() > max) kept.normalize(max);
        WORDS.put(player, new Word(kept, now));
    }

    static @Nullable Vector3d take(int id, double now) {
        Word tell = WORDS.remove(id);
        // take always removes the entry; an entry older than WAIT is dropped and gives null.
        if (tell == null || now - tell.at > WAIT) return null;
        return new Vector3d(tell.v);
    }

    static Vector3d start(Vector3d releaseVel, @Nullable Vector3d thrown) {
        return thrown != null && thrown.lengthSquared() > releaseVel.lengthSquared()
                ? new Vector3d(thrown) : new Vector3d(releaseVel);
    }

    static double fastUntil(double speed, double now) {
        // A speed over 28 gives a deadline 4 seconds ahead; otherwise it returns now, which has
        // already passed.
        return speed > FAST_FROM ? now + FAST_SECONDS : now;
    }

    static double heldFastUntil(double was, double handSpeed, double now) {
        // Never shortens an existing deadline.
        return handSpeed > HELD_FAST_FROM ? Math.max(was, now + HELD_FAST_SECONDS) : was;
    }

    static void clear() {
        WORDS.clear();
    }
}
