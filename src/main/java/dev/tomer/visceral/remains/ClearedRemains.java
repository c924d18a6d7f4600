/*
 * Keeps a bounded, insertion-ordered set of cleared-remains UUIDs, with every method synchronized
 * on the instance. A null id is ignored by `add` and reported as unknown by `has`.
 */
package dev.tomer.visceral.remains;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.UUID;

/**
 * Remembers the ids of cleared remains, dropping the oldest once there are more than {@link #MAX}.
 */
public final class ClearedRemains {

    /** Most ids kept; adding a known id again moves it to the newest end. */
    public static final int MAX = 4096;

    private final LinkedHashSet<UUID> ids = new LinkedHashSet<>();

    public synchronized void add(UUID id) {
        if (id == null) return;
        // Removing before re-adding moves a repeated id to the newest end of the `LinkedHashSet`.
        ids.remove(id);
        ids.add(id);
        // The iterator starts at the oldest entry, so the loop evicts oldest first. Going from
        // 4096 ids to 4097 on a new id drops exactly one.
        Iterator<UUID> it = ids.iterator();
        while (ids.size() > MAX && it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    public synchronized boolean has(UUID id) {
        return id != null && ids.contains(id);
    }

    public synchronized int size() {
        return ids.size();
    }

    public synchronized void clear() {
        ids.clear();
    }
}
