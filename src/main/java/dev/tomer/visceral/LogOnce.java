/*
 * Deduplicates failure warnings by call-site key: warn logs only when the key is new, failed later
 * reports whether that key ever warned, and guard runs an action and sends caught errors through
 * warn.
 */
package dev.tomer.visceral;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remember what has been logged.
 *
 * <p>Keyed by a string naming the call site, so each site warns once and can later be asked
 * whether it failed. Thread-safe.
 */
public final class LogOnce {
    private static final Set<String> SEEN = ConcurrentHashMap.newKeySet();

    private LogOnce() {}

    /** Log the throwable the first time this key is seen. Every time after: nothing. */
    public static void warn(String where, Throwable t) {
        // Set.add returns false for a key already present, so even concurrent first calls log only
        // once.
        if (SEEN.add(where)) {
            Visceral.LOGGER.warn("Visceral: {} failed (logged once)", where, t);
        }
    }

    public static boolean failed(String where) {
        return SEEN.contains(where);
    }

    /** Run an action; contain any runtime or linkage error it throws to one warning per key. */
    public static void guard(String where, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException | LinkageError e) {
            warn(where, e);
        }
    }
}
