/*
 * Decides whether seasonal behaviour is active: on returns true for ON, false for OFF, and for
 * AUTO consults a date check cached per minute.
 */
package dev.tomer.visceral;

import java.time.LocalDate;
import java.time.Month;

/** Halloween season: October 24 through November 2. */
public final class Halloween {
    public enum Mode { OFF, AUTO, ON }

    private static long checkedAt = -1;
    private static boolean season;

    private Halloween() {}

    /** Computed live, rechecked at most once a minute. */
    public static boolean inSeason() {
        long now = System.currentTimeMillis();
        // checkedAt starts at -1, so the first call always computes; later calls reuse the cached
        // answer until more than 60000 ms pass.
        if (now - checkedAt > 60_000) {
            checkedAt = now;
            LocalDate d = LocalDate.now();
            // October 24 and November 2 both count; October 23 and November 3 do not.
            season = (d.getMonth() == Month.OCTOBER && d.getDayOfMonth() >= 24)
                || (d.getMonth() == Month.NOVEMBER && d.getDayOfMonth() <= 2);
        }
        return season;
    }

    public static boolean on(Mode mode) {
        return mode == Mode.ON || (mode == Mode.AUTO && inSeason());
    }
}
