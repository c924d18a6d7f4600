/*
 * Pure arithmetic for the dead-body detector: a run length of ticks a dying mob's death counter
 * has stood still, and the test that turns that run into a held body.
 */
package dev.tomer.visceral.hit;

/**
 * The arithmetic behind deciding that a mob keeps its own body after death. Pure.
 */
public final class OwnCorpseMath {
    private OwnCorpseMath() {}

    /** Ticks a mob's death counter must stay unchanged before its body is held. */
    public static final int STILL_TICKS = 600;

    /**
     * The run of ticks a mob's death counter has been unchanged, extended by this tick or ended.
     *
     * <p>Only a non-negative counter that equals last tick's value counts.
     */
    public static int stillFor(int stillTicks, int previousDeathTime, int deathTime) {
        // Example: previous 20, now 20 with run 5 gives 6; now 21 gives 0; a negative deathTime
        // always resets the run to 0.
        return deathTime >= 0 && deathTime == previousDeathTime ? stillTicks + 1 : 0;
    }

    /** Whether a mob's body should be held: it is still alive while dying, or its counter has stood still long enough. */
    public static boolean holdsBody(boolean aliveWhileDying, int stillTicks) {
        // With STILL_TICKS at 600, a run of 599 is not enough and 600 is.
        return aliveWhileDying || stillTicks >= STILL_TICKS;
    }
}
