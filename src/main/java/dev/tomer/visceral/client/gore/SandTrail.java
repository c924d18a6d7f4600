/*
 * Keeps up to 256 timestamped positions in a ring; head is the newest slot and count the number of
 * valid ones, so once full the oldest is overwritten. add appends, merges a sample that comes too
 * soon after the newest, or starts over on a jump or on time going back. at walks from head toward
 * older slots to interpolate a position, and velocity differences two at reads. sa and sb are
 * scratch buffers reused by every velocity call.
 */
package dev.tomer.visceral.client.gore;

/**
 * A ring of timestamped positions, read back by interpolating between
 * samples.
 */
public final class SandTrail {
    /** How many samples the ring holds. */
    static final int SIZE = 256;
    /** Samples closer in time than this to the newest one replace it. */
    static final double MIN_GAP = 0.004166666666666667;

    private final double[] t = new double[SIZE];
    private final double[] x = new double[SIZE];
    private final double[] y = new double[SIZE];
    private final double[] z = new double[SIZE];
    /**
     * head is -1 while empty, so the first add lands in slot 0.
     */
    private int head = -1, count;

    private final double[] sa = new double[3], sb = new double[3];

    /** Record a position at {@code now}. */
    public void add(double now, double px, double py, double pz) {
        if (count > 0) {
            double dx = px - x[head], dy = py - y[head], dz = pz - z[head];
            // A jump of more than 8 units, or time going backwards, starts over.
            if (dx * dx + dy * dy + dz * dz > 64.0 || now < t[head]) clear();
            else if (now - t[head] < MIN_GAP) {
                x[head] = px;
                y[head] = py;
                z[head] = pz;
                // Merging moves the newest sample's position but never lets its time go back.
                t[head] = Math.max(t[head], now);
                return;
            }
        }
        // Wraps to slot 0 after slot 255, overwriting the oldest sample once the ring is full.
        head = (head + 1) % SIZE;
        t[head] = now;
        x[head] = px;
        y[head] = py;
        z[head] = pz;
        // count stops at SIZE, so at never walks into slots older than the ring holds.
        count = Math.min(SIZE, count + 1);
    }

    /** Forget every sample. */
    public void clear() { head = -1; count = 0; }

    /** Whether anything has been recorded. */
    public boolean isEmpty() { return count == 0; }

    /** The position at {@code when}: the newest sample at or after it,
     * the oldest before the oldest, interpolated between. */
    public void at(double when, double[] out) {
        if (count == 0) { out[0] = out[1] = out[2] = 0; return; }
        // At or after the newest time, or with one sample, no interpolation is needed.
        if (when >= t[head] || count == 1) {
            out[0] = x[head]; out[1] = y[head]; out[2] = z[head];
            return;
        }
        int i = head;
        // At most count - 1 steps back, so only recorded slots are read.
        for (int n = 1; n < count; n++) {
            int prev = (i - 1 + SIZE) % SIZE;
            if (t[prev] <= when) {
                double span = t[i] - t[prev];
                // With samples at 1.0 and 1.1 and when=1.05, f=0.5; a near-zero span takes the
                // newer sample whole.
                double f = span <= 1e-9 ? 1 : (when - t[prev]) / span;
                out[0] = x[prev] + (x[i] - x[prev]) * f;
                out[1] = y[prev] + (y[i] - y[prev]) * f;
                out[2] = z[prev] + (z[i] - z[prev]) * f;
                return;
            }
            i = prev;
        }
        // Older than the whole ring: the oldest sample.
        out[0] = x[i]; out[1] = y[i]; out[2] = z[i];
    }

    /** Velocity over a 0.1 window ending 0.05 after {@code when}, capped
     * at the newest sample. */
    public void velocity(double when, double[] out) {
        if (count < 2) { out[0] = out[1] = out[2] = 0; return; }
        double[] a = sa, b = sb;
        double newest = t[head];
        // With newest 2.0 and when 1.98, hi is 2.0 and lo 1.9.
        double hi = Math.min(newest, when + 0.05);
        double lo = hi - 0.1;
        at(hi, a);
        at(lo, b);
        // Always divided by the full 0.1, even when lo falls before the oldest sample and at
        // returns that sample.
        out[0] = (a[0] - b[0]) / 0.1;
        out[1] = (a[1] - b[1]) / 0.1;
        out[2] = (a[2] - b[2]) / 0.1;
    }

    /** Time of the newest sample, or {@code -inf} when nothing has been
     * recorded. */
    public double newest() { return count == 0 ? Double.NEGATIVE_INFINITY : t[head]; }
}
