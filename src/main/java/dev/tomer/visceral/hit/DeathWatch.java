/*
 * Remembers objects seen dying, weakly, and on request sorts them: ones gone for good are dropped
 * silently, ones alive again are removed and returned. Not synchronized, so callers must use one
 * instance from a single thread.
 */
package dev.tomer.visceral.hit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

/**
 * Keeps track of keys seen dying that may yet turn out to be alive again, and reports those that came back.
 */
public final class DeathWatch<T> {

    /** Keys seen dying, held weakly. */
    private final Map<T, Boolean> dying = new WeakHashMap<>();

    /** Marks a key as dying; true if it was not marked already. */
    public boolean dyingTick(T key) {
        // Returns true only the first time a key is marked until it is removed again.
        return dying.put(key, Boolean.TRUE) == null;
    }

    /** Whether no key is being watched. */
    public boolean isEmpty() {
        return dying.isEmpty();
    }

    /** Stops watching every key. */
    public void clear() {
        dying.clear();
    }

    /**
     * Drops keys that are gone and takes out those alive again.
     *
     * @param alive whether a key is alive again
     * @param gone  whether a key is gone for good
     * @return the keys that came back
     */
    public List<T> cameBack(Predicate<T> alive, Predicate<T> gone) {
        List<T> back = new ArrayList<>(0);
        for (Iterator<T> it = dying.keySet().iterator(); it.hasNext(); ) {
            T key = it.next();
            // Gone is tested first, so a key that is both gone and alive is dropped without being
            // reported.
            if (gone.test(key)) it.remove();
            else if (alive.test(key)) {
                it.remove();
                back.add(key);
            }
        }
        return back;
    }
}
