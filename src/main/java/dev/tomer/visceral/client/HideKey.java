/*
 * Holds the pure rules for matching an entity to a stored key and for deciding when a burst is
 * hidden.
 */
package dev.tomer.visceral.client;

import java.util.UUID;

import javax.annotation.Nullable;

/** Pure rules for matching entities and deciding when a burst hides. */
public final class HideKey {
    private HideKey() {}

    /** Seconds after which a burst no longer hides on time alone. */
    public static final double BURST_GRACE = 2.0;

    /** Same entity when the numeric ids match and, if the key has a uuid, the uuids match too. */
    public static boolean sameEntity(int keyId, @Nullable UUID keyUuid, int id, @Nullable UUID uuid) {
        // A key without a uuid matches on id alone. A key with one also needs an equal uuid, so a
        // null entity uuid then fails.
        return keyId == id && (keyUuid == null || keyUuid.equals(uuid));
    }

    /** A burst hides when the entity is dead, removed, or still within the grace period. */
    public static boolean burstHides(boolean alive, boolean removed, double secondsSince) {
        // A live, present entity hides its burst for 1.5 seconds but not for 2.5.
        return !alive || removed || secondsSince < BURST_GRACE;
    }
}
