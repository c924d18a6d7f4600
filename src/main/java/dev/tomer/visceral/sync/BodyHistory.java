/*
 * Keeps a body's streamed positions and slide offsets in a time-ordered ring buffer and answers
 * where the body was at a past time. record() appends samples and trims them by age and capacity,
 * at() interpolates a six-value row, and left() combines such a row with the current position and
 * slide. The three arrays share one slot index, with three doubles per slot for positions and
 * slides.
 */
package dev.tomer.visceral.sync;

import javax.annotation.Nullable;

/**
 * Where one dead body was over the last {@link #KEEP} seconds: a ring buffer of streamed
 * positions, each with how far the body had slid at that time, ordered by age.
 */
public final class BodyHistory {

    /**
     * Capacity in samples. Once the buffer is full, each new sample pushes out the oldest one even
     * if that sample is still within KEEP.
     */
    private static final int MAX = 256;

    private final double[] age = new double[MAX];
    private final double[] at = new double[MAX * 3];
    /** where it had slid to, at the same age - what {@link #left} measures by */
    private final double[] slid = new double[MAX * 3];
    /**
     * start is the slot of the oldest sample and count is how many samples are held; logical
     * sample k lives in slot (start + k) % MAX.
     */
    private int start;
    private int count;

    /**
     * Adds a sample. A sample no newer than the last one is ignored, unless it is more than
     * {@link #KEEP} older, in which case the history is cleared and starts again from it.
     * Samples older than {@link #KEEP} behind the newest are dropped.
     */
    public void record(double time, double x, double y, double z, double sx, double sy, double sz) {
        if (count > 0 && time <= age[index(count - 1)]) {
            // a late sample, or one far enough back that the clock must have restarted
            if (time < age[index(count - 1)] - KEEP) {
                // Example with a newest age of 10.0: a sample at 9.0 is ignored, while one at 8.0
                // falls below 8.5, so the history restarts from 8.0.
                clear();
            } else {
                return;
            }
        }
        if (count == MAX) {
            start = (start + 1) % MAX;
            count--;
        }
        int i = index(count++);
        age[i] = time;
        at[i * 3] = x;
        at[i * 3 + 1] = y;
        at[i * 3 + 2] = z;
        slid[i * 3] = sx;
        slid[i * 3 + 1] = sy;
        slid[i * 3 + 2] = sz;
        // Trims from the front by age but never below one sample. Example: with a newest age of
        // 12.0, a sample at 10.4 is dropped and one at exactly 10.5 is kept.
        while (count > 1 && time - age[start] > KEEP) {
            start = (start + 1) % MAX;
            count--;
        }
    }

    private int index(int k) {
        return (start + k) % MAX;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public void clear() {
        start = 0;
        count = 0;
    }

    /** how far back held positions are kept */
    public static final double KEEP = 1.5;

    /**
     * Where the body was at a time, interpolated linearly between the two samples around it.
     * A time outside the held span but within {@code slack} of it gives the nearest end
     * sample; further out there is no answer.
     */
    @Nullable
    public double[] at(double time, double slack) {
        if (count == 0) {
            return null;
        }
        double first = age[index(0)];
        double last = age[index(count - 1)];
        if (time < first - slack || time > last + slack) {
            return null;
        }
        if (time <= first) {
            return row(index(0), index(0), 0.0);
        }
        if (time >= last) {
            return row(index(count - 1), index(count - 1), 0.0);
        }
        // Walks back from the newest pair to the first earlier sample at or before the given time.
        // Two equal ages give a zero span, which falls back to the lower sample.
        for (int k = count - 1; k > 0; k--) {
            int hi = index(k);
            int lo = index(k - 1);
            if (age[lo] <= time) {
                double span = age[hi] - age[lo];
                // Example: with samples at 1.0 and 1.4 and a time of 1.1, f = 0.1 / 0.4 = 0.25, a
                // quarter of the way from lo to hi.
                return row(lo, hi, span < 1e-9 ? 0.0 : (time - age[lo]) / span);
            }
        }
        return row(index(0), index(0), 0.0);
    }

    /** six doubles: the body's position, then how far it had slid */
    private double[] row(int lo, int hi, double f) {
        double[] out = new double[6];
        for (int j = 0; j < 3; j++) {
            out[j] = at[lo * 3 + j] + (at[hi * 3 + j] - at[lo * 3 + j]) * f;
            out[3 + j] = slid[lo * 3 + j] + (slid[hi * 3 + j] - slid[lo * 3 + j]) * f;
        }
        return out;
    }

    /**
     * The offset still to cover from a held row {@code then} to the streamed position,
     * minus the slide that has happened since that row. Written into {@code dest}.
     */
    public static double[] left(double[] streamed, double[] then, double[] slidNow, double[] dest) {
        for (int j = 0; j < 3; j++) {
            // s is the streamed offset from the held position. The slide since that row, slidNow
            // minus the held slide, is subtracted from it.
            double s = streamed[j] - then[j];
            dest[j] = s - (slidNow[j] - then[3 + j]);
        }
        return dest;
    }
}
