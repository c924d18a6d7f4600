/*
 * Static helpers for entity-keyed maps: weakMap builds a Guava map with weakly held keys, and move
 * re-keys one entry in place.
 */
package dev.tomer.visceral;

import com.google.common.collect.MapMaker;

import java.util.Map;

/**
 * Entity-keyed lookup state.
 *
 * <p>Keys are held weakly, so an entry never keeps its entity alive.
 */
public final class EntityKeys {
    private EntityKeys() {}

    /** A map keyed by entity that does not keep the entity alive. */
    public static <K, V> Map<K, V> weakMap() {
        return new MapMaker().weakKeys().makeMap();
    }

    /** Move an entry between keys without rebuilding the map. */
    public static <K, V> void move(Map<K, V> map, K from, K to) {
        // Locking the map makes the remove and put one step for other code synchronizing on it; a
        // missing source key leaves the map unchanged.
        synchronized (map) {
            V v = map.remove(from);
            if (v != null) map.put(to, v);
        }
    }
}
