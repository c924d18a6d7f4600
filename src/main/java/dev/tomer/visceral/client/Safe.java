/*
 * Wraps optional work so its failure stays contained. run swallows the failure, and test returns a
 * caller-chosen fallback. Failures are grouped by a site name: the first at a site is logged at
 * error level with its stack trace, and later ones only at debug with their text. LOGGED is shared
 * by all threads and gains one entry per distinct site, and nothing removes entries from it.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.Visceral;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Runs optional work so that a failure costs only that work, never the caller.
 *
 * The first failure at each site is logged at error level; repeats at the same site are logged at
 * debug.
 */
public final class Safe {
    private static final Set<String> LOGGED = Collections.synchronizedSet(new HashSet<>());
    private Safe() {}

    /** Runs `action`; on any failure reports it and swallows it. */
    public static void run(String where, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException | LinkageError e) {
            report(where, e);
        }
    }

    /** For when the answer changes what follows: returns `fallback` on failure. */
    public static boolean test(String where, BooleanSupplier action, boolean fallback) {
        try {
            return action.getAsBoolean();
        } catch (RuntimeException | LinkageError e) {
            report(where, e);
            return fallback;
        }
    }

    private static void report(String where, Throwable e) {
        // add returns true only for a site's first failure, so even with concurrent failures
        // exactly one error-level entry is written per site.
        if (LOGGED.add(where)) Visceral.LOGGER.error(
                "Visceral: error in {} (the game keeps running; please report this log)", where, e);
        else Visceral.LOGGER.debug("Visceral: repeated error in {}: {}", where, e.toString());
    }
}
