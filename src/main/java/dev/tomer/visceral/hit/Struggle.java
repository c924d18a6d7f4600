/*
 * How much of a down or sleep clock one struggle press takes off. A press takes its share of the
 * time left, at least a tick, but struggling never takes more in all than the cap's share of the
 * clock's whole length, and never the last tick: the timer underneath runs out on its own.
 */
package dev.tomer.visceral.hit;

/** The rule behind struggling awake sooner. */
public final class Struggle {
    private Struggle() {}

    /**
     * Ticks one press takes off, or 0 when it may take none.
     *
     * @param left ticks left on the clock
     * @param length the clock's whole length this episode
     * @param shaved ticks already struggled off
     * @param share the share of the time left one press takes
     * @param cap the most all presses may take, as a share of the whole length
     */
    public static int takes(long left, long length, long shaved, double share, double cap) {
        if (!(share > 0) || left < 2) return 0;
        // For example, 200 ticks left at a share of 0.02 take 4; with a 400-tick clock capped at
        // 0.5 and 198 already shaved, only 2 more may go.
        long want = Math.max(1L, Math.round(left * share));
        long room = (long) Math.floor(Math.max(0.0, cap) * length) - shaved;
        return (int) Math.max(0L, Math.min(want, Math.min(room, left - 1)));
    }
}
