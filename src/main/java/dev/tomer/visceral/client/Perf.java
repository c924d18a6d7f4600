/*
 * Accumulates nanoseconds per section during a frame and, at endFrame, folds them into an
 * exponential moving average in milliseconds. start and stop bracket a section. A depth-indexed
 * CHILD stack subtracts a nested section's elapsed time from its parent's, so each section is
 * charged only its own time. All state is static and held without locks. endFrame clears the sums
 * and resets the stack each frame.
 */
package dev.tomer.visceral.client;

import java.util.Arrays;
import java.util.Locale;

/**
 * Per-frame CPU cost of each timed section, smoothed to a time-per-frame figure. It counts CPU time
 * only, not what the GPU then costs.
 *
 * Sections nest, and each reports only its own time (total less whatever its nested sections
 * claimed). {@link #start} returns 0 unless timing was enabled at the last {@link #endFrame}, and
 * {@link #stop} skips a 0 start.
 */
public final class Perf {
    /** The timed sections. */
    public enum Section {
        PHYSICS("physics"), CORPSES("corpses"), GIBS("gibs"), WOUNDS("wounds"), CARVE("carve"),
        REMESH("remesh"), BLOOD("blood"), DECALS("decals"), CAPTURE("capture"), OFFSCREEN("offscreen"),
        POSE_WATCH("posewatch"), EF_SWINGS("efswings"), CANDY("candy");

        /**
         * label is the name breakdown prints for the section.
         */
        final String label;
        Section(String label) { this.label = label; }
    }

    private static final Section[] ALL = Section.values();
    private static final long[] NANOS = new long[ALL.length];
    private static final double[] AVERAGE_MS = new double[ALL.length];
    /**
     * Each frame moves the average 5% of the way to that frame's figure; e.g. from 0 ms, one 2 ms
     * frame reads 0.1 ms.
     */
    private static final double SMOOTHING = 0.05; // exp. moving average
    private static boolean on;

    private Perf() {}

    /**
     * CHILD[d] sums the full elapsed time of sections that finished while a section at depth d was
     * open; slot 0 takes top-level sections.
     */
    private static final long[] CHILD = new long[32]; // time spent inside nested sections, per depth
    private static int depth;

    /** Start timing when {@link #on}; pair with {@link #stop}. {@code 0} when off, so stop skips out. */
    public static long start() {
        if (!on) return 0;
        // Opening a section zeroes the slot its own children will add to; at the last slot depth
        // stops growing.
        if (depth < CHILD.length - 1) CHILD[++depth] = 0;
        return System.nanoTime();
    }

    /** Charge the elapsed time minus whatever the nested sections inside it claimed. */
    public static void stop(Section section, long started) {
        if (started == 0) return;
        long elapsed = System.nanoTime() - started;
        long own = Math.max(0, elapsed - (depth > 0 ? CHILD[depth] : 0));
        NANOS[section.ordinal()] += own;
        if (depth > 0) depth--;
        // Example: a 10 ms outer section holds a 4 ms inner one. The inner is charged 4 and adds 4
        // to CHILD[1]. The outer then sees 10 - 4 and is charged 6.
        CHILD[depth] += elapsed;
    }

    /** Add time measured elsewhere. */
    static void add(Section section, long nanos) { NANOS[section.ordinal()] += nanos; }

    /** Fold this frame's accumulated time into the averages and clear for the next. */
    public static void endFrame(boolean enabled) {
        // Clearing the stack every frame keeps an unbalanced start/stop from carrying depth into
        // the next frame.
        depth = 0;
        CHILD[0] = 0;
        for (int i = 0; i < ALL.length; i++) {
            AVERAGE_MS[i] += (NANOS[i] / 1e6 - AVERAGE_MS[i]) * SMOOTHING;
            NANOS[i] = 0;
        }
        // reset the figures on the off transition
        if (!enabled && on) Arrays.fill(AVERAGE_MS, 0);
        // Averages are folded before the new setting is stored, so it governs start calls from the
        // next frame on.
        on = enabled;
    }

    public static boolean on() { return on; }

    public static double averageMs(Section section) { return AVERAGE_MS[section.ordinal()]; }

    public static double totalMs() {
        double t = 0;
        for (double v : AVERAGE_MS) t += v;
        return t;
    }

    /** The whole frame's cost and its largest contributors, ready to print or chat. */
    public static String line() {
        String parts = breakdown(ALL.length);
        // line passes every section as the limit, so only the 0.005 ms floor trims the list; when
        // nothing clears it, the frame reads as idle.
        return String.format(Locale.ROOT, "Visceral ms/frame %.2f:", totalMs()) + (parts.isEmpty() ? " idle" : " " + parts);
    }

    /** The {@code max} costliest sections as "name 1.23, name 0.45", stopping at the first under 0.005ms. */
    public static String breakdown(int max) {
        StringBuilder b = new StringBuilder();
        // highest first
        Integer[] order = new Integer[ALL.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // Indices sorted by average, largest first, so the loop below can stop at the first one
        // under the floor: every later one is no larger.
        Arrays.sort(order, (x, y) -> Double.compare(AVERAGE_MS[y], AVERAGE_MS[x]));
        int shown = 0;
        for (int i : order) {
            if (AVERAGE_MS[i] < 0.005 || shown >= max) break;
            // Locale.ROOT keeps the decimal point a dot whatever the system locale.
            b.append(shown++ == 0 ? "" : ", ").append(ALL[i].label).append(' ').append(String.format(Locale.ROOT, "%.2f", AVERAGE_MS[i]));
        }
        return b.toString();
    }
}
