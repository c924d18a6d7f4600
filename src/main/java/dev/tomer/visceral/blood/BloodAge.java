/*
 * Turns the configured living-blood seconds into a tick limit and maps an age in ticks to the
 * share of blood still shown, so callers can fade blood near the limit and drop it once the limit
 * is reached.
 */
package dev.tomer.visceral.blood;

import dev.tomer.visceral.config.VisceralConfig;

/** Lets blood fade after a configured age instead of lasting forever. Off when
 * livingBloodSeconds is 0. Ages are measured in game ticks. */
public final class BloodAge {

    private BloodAge() {}

    /** Limit in ticks, read from the config at call time. 0 is off. */
    public static long limitTicks() {
        try {
            // Twenty ticks per second; a negative setting counts as 0, which turns aging off.
            return 20L
                * Math.max(0, VisceralConfig.setting(VisceralConfig.COMMON.livingBloodSeconds));
        } catch (RuntimeException e) {
            // A failing config read also means off.
            return 0L;
        }
    }

    /** Share of blood left at the given age and limit: 1 before the last quarter of the limit
     * and always when off, falling linearly to 0 across that last quarter.
     * @return a value in range [0, 1] */
    public static float endShare(double ts, long limit) {
        if (limit <= 0L || !(ts > 0.0)) return 1F;
        if (ts >= limit) return 0F;
        // With a limit of 1200 ticks the tail is 300: age 900 gives 1 and age 1050 gives 0.5. The
        // floor of one tick keeps very small limits from dividing by less than one.
        double tail = Math.max(1.0, limit * TAIL);
        return (float) Math.min(1.0, (limit - ts) / tail);
    }

    /** {@link #endShare(double, long)} against the configured limit. */
    public static float endShare(double ts) {
        return endShare(ts, limitTicks());
    }

    /** True once something of this age has reached an active limit. */
    public static boolean over(double ttl, long limitTicks) {
        return limitTicks > 0L && ttl >= limitTicks;
    }

    static final double TAIL = 0.25;
}
