/*
 * Buffers timestamped body snapshots and replays them at a playhead set back from the caller's
 * clock by the measured arrival gap plus an adaptive delay. push stores each snap and updates the
 * gap, jitter and burst estimates that delay() turns into the lag. If the last shown pose was
 * extrapolated, push also records that pose's error so it can be blended out. sample and peek read
 * through raw, which either interpolates between the two snaps around the playhead or carries
 * motion forward past the newest one, and then apply any outstanding correction. sample also
 * remembers what it returned so a later push can measure its error; peek leaves that state alone.
 */
package dev.tomer.visceral.sync;

import dev.tomer.visceral.remains.RemainsPose.Bone;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Plays the server's body stream back delayed. Snaps go in timestamped with server
 * sim time, and {@link #sample} blends the two bracketing the client's playhead -
 * which trails {@code now} by the render delay.
 *
 * <p>When the playhead runs past the newest snap, the last motion is carried
 * forward briefly instead of freezing.
 */
public final class PoseBuffer {
    /** Base playback lag. */
    public static final double DELAY    = 2.0 / 30.0;
    /**
     * Upper bound for delay(), and also the cap on how late a single packet is counted in push, so
     * one very late arrival adds at most this much.
     */
    public static final double MAX_DELAY = 0.25;
    /** Most we extrapolate when the playhead gets ahead of the stream ({@link #sample}). */
    public static final double AHEAD = 0.15;
    /** How far extrapolation carries at most; it levels off toward this. */
    public static final double AHEAD_FADE = 0.06;
    /** Jitter smoothing rate; slow on purpose. */
    private static final double JITTER_RATE = 0.1;
    /**
     * Seconds without an arrival before stale() reports true.
     */
    public static final double STALE     = 1.0;
    /**
     * Snaps kept at most; older ones are dropped from the front, and a playhead older than the
     * oldest kept snap just holds that snap.
     */
    private static final int    KEEP      = 20;
    /** How fast the arrival-to-sim-time estimate is allowed to rise. */
    private static final double DRIFT = 0.02;
    /** Seconds over which a correction's jump is blended out. */
    public static final double CORRECT = 0.1;
    /**
     * Once the largest remaining correction component falls below this, peek drops the correction
     * entirely.
     */
    private static final double CORRECT_DONE = 1e-4;

    /**
     * time is server sim seconds; snaps in the buffer are strictly increasing in it, since push
     * rejects any snap not newer than the last.
     */
    public record Snap(double time, double rx, double ry, double rz,
                       List<Bone> bones, boolean settled) {}

    public record Sample(double rx, double ry, double rz, List<Bone> bones, boolean settled) {}

    /**
     * Ordered oldest first, newest last; raw scans from the front, and speed and newest read from
     * the back.
     */
    private final ArrayDeque<Snap> snaps = new ArrayDeque<>();
    /** Arrival-time minus sim-time, dropping at once and rising slowly. */
    private double gap = Double.NaN;
    /**
     * Arrival clock of the newest accepted snap; minus infinity until the first, which makes
     * stale() true before anything arrives.
     */
    private double lastArrival = Double.NEGATIVE_INFINITY;
    /** Smoothed lateness of arrivals against {@link #gap}, drives the delay. */
    private double jitter;
    /** Faded max, the burst guard. See {@link #delay()}. */
    private double peak;
    /**
     * peak decays by a factor of e for every 2 seconds between arrivals, so a burst keeps the
     * delay raised for a few seconds.
     */
    private static final double PEAK_FADE = 2.0;

    /** The newest playback the buffer produced, for starting a correction. */
    private @Nullable Sample shown;
    /**
     * The caller's clock value when shown was produced, so push can read the real data at that
     * same moment.
     */
    private double shownAt = Double.NaN;
    /** Whether {@link #shown} was an extrapolation, whose error is blended out once real data arrives. */
    private boolean shownAhead;
    /** The offset still being blended out. {@code null} when nothing is owed. */
    @Nullable
    private double[] correction;
    /**
     * Arrival time of the snap that started the current correction; peek measures the decay from
     * here.
     */
    private double correctAt;
    /** Whether the last {@link #raw} reading was an extrapolation ahead of the stream. */
    private boolean rawAhead;

    /**
     * arrival is on the same clock as the now passed to sample and peek, and push must be called
     * in arrival order for the drift and peak decay to use real intervals.
     */
    public void push(double arrival, Snap s) {
        Snap newest = snaps.peekLast();
        // Duplicates and out-of-order snaps are ignored entirely, so they neither enter the buffer
        // nor touch the timing estimates.
        if (newest != null && s.time() <= newest.time()) return;

        // Example: a snap stamped 10.0 arriving at 12.5 gives g = 2.5; raw later maps caller time
        // now to sim time now - gap - delay().
        double g = arrival - s.time();
        if (Double.isNaN(gap)) {
            gap = g;
        } else {
            // Drop to a lower gap at once, but rise only at a capped drift rate,
            // so one late packet cannot move the whole estimate.
            gap = Math.min(gap + DRIFT * Math.max(0.0, arrival - lastArrival), g);
            // Only late packets raise the estimate. Stretching it to cover early ones
            // turns network speed-up into added delay.
            double late = Math.min(MAX_DELAY, g - gap);
            // Exponential smoothing that moves jitter a tenth of the way toward each new lateness.
            // late is never negative because gap was just capped at g.
            jitter += (late - jitter) * JITTER_RATE;
            double dt = Math.max(0.0, arrival - lastArrival);
            // Example: peak 0.2, next arrival 2 s later with late 0.05 gives max(0.05, 0.2 * e^-1
            // ≈ 0.074) = 0.074.
            peak = Math.max(late, peak * Math.exp(-dt / PEAK_FADE));
        }
        lastArrival = arrival;
        // The snap is added before the correction check below, so raw sees the new data when it
        // reads that moment again.
        snaps.addLast(s);
        while (snaps.size() > KEEP) snaps.removeFirst();

        // The last shown pose was an extrapolation: take its error against what the
        // real data now gives for that moment, and blend it out from here.
        if (shownAhead && shown != null) {
            // Reads the moment that was shown, using the buffer, gap and delay as they stand after
            // this push; this call also resets rawAhead.
            Sample now = raw(shownAt);
            if (now != null && now.bones().size() == shown.bones().size()) {
                // Stored as shown minus real, so adding it back at full weight reproduces the
                // shown pose and avoids a visible jump.
                correction = difference(shown, now);
                correctAt = arrival;
            }
            shownAhead = false;
        }
    }

    /** Per-component offset from {@code b} to {@code a}: root first, then each bone's position. */
    static double[] difference(Sample a, Sample b) {
        // Layout is root x, y, z at 0 to 2, then bone i at 3 + 3i through 5 + 3i; two bones give
        // length 9. Only positions are compared, not rotations.
        double[] d = new double[3 + 3 * a.bones().size()];
        d[0] = a.rx() - b.rx();
        d[1] = a.ry() - b.ry();
        d[2] = a.rz() - b.rz();
        for (int i = 0; i < a.bones().size(); i++) {
            Bone p = a.bones().get(i), q = b.bones().get(i);
            d[3 + i * 3] = p.x() - q.x();
            d[4 + i * 3] = p.y() - q.y();
            d[5 + i * 3] = p.z() - q.z();
        }
        return d;
    }

    /** Root speed from the two newest snaps. Zero below two. */
    public double speed() {
        // Fewer than two snaps gives no pair to take a velocity from.
        if (snaps.size() < 2) return 0;
        Iterator<Snap> it = snaps.descendingIterator();
        // The descending iterator yields the newest snap first, so b is the newest and a the one
        // before it.
        Snap b = it.next(), a = it.next();
        double span = b.time() - a.time();
        if (span < 1e-6) return 0;
        double dx = b.rx() - a.rx(), dy = b.ry() - a.ry(), dz = b.rz() - a.rz();
        // Example: root moved 0.3 between snaps 0.1 s apart gives 3 units per second.
        return Math.sqrt(dx * dx + dy * dy + dz * dz) / span;
    }

    public boolean isEmpty() { return snaps.isEmpty(); }

    /** True once nothing has arrived for {@link #STALE} seconds. */
    public boolean stale(double now) { return now - lastArrival > STALE; }

    /** Whether the newest snap has come to rest. */
    public boolean settled() {
        // False when the buffer is empty.
        Snap newest = snaps.peekLast();
        return newest != null && newest.settled();
    }

    /** The newest pose, for taking over from it. Not blended, unlike {@link #sample}. */
    public @Nullable Snap newest() { return snaps.peekLast(); }

    /** Arrival time of the newest snap. */
    public double lastArrival() { return lastArrival; }

    /** Playback lag in seconds at the current jitter. Never below {@link #DELAY}, capped at {@link #MAX_DELAY}. */
    public double delay() {
        // Example: jitter 0.02 and peak 0.05 give 2/30 + max(0.04, 0.05) ≈ 0.117 s; the smoothed
        // jitter is doubled so steady lateness counts with some margin.
        double from = DELAY + Math.max(2.0 * jitter, peak);
        return Math.min(MAX_DELAY, from);
    }

    /**
     * Resets the gap to NaN so the next push seeds it afresh instead of drifting from an old
     * value.
     */
    public void clear() {
        snaps.clear();
        gap = Double.NaN;
        lastArrival = Double.NEGATIVE_INFINITY;
        jitter = 0;
        peak = 0;
        shown = null;
        shownAt = Double.NaN;
        shownAhead = false;
        correction = null;
    }

    /** Blended pose at playhead {@code now - delay}; {@code null} until the first snap lands. */
    public @Nullable Sample sample(double now) {
        // Only a non-null result replaces shown, so an empty buffer does not wipe the pose a later
        // correction would start from.
        Sample out = peek(now);
        if (out != null) {
            shown = out;
            shownAt = now;
            shownAhead = rawAhead;
        }
        return out;
    }

    /** {@link #sample} without remembering the result. Use it where playback is only being copied. */
    public @Nullable Sample peek(double now) {
        // The uncorrected pose; a null here means the buffer is empty.
        Sample s = raw(now);
        if (s == null || correction == null) return s;

        // The offset decays exponentially over CORRECT seconds.
        double left = Math.exp(-Math.max(0.0, now - correctAt) / CORRECT);
        double most = 0;
        for (double v : correction) most = Math.max(most, Math.abs(v));
        // The check uses the largest component, so the correction is only dropped once every part
        // of it is negligible.
        if (most * left < CORRECT_DONE) {
            correction = null;
            return s;
        }
        // The bone count changed since this offset was taken; it no longer fits.
        if (correction.length != 3 + 3 * s.bones().size()) return s;
        return corrected(s, correction, left);
    }

    static Sample corrected(Sample s, double[] d, double left) {
        // Only the root and bone positions are shifted; rotations and flags are copied unchanged,
        // matching what difference measures.
        List<Bone> out = new ArrayList<>(s.bones().size());
        for (int i = 0; i < s.bones().size(); i++) {
            Bone b = s.bones().get(i);
            out.add(new Bone(b.x() + d[3 + i * 3] * left, b.y() + d[4 + i * 3] * left,
                    b.z() + d[5 + i * 3] * left, b.qx(), b.qy(), b.qz(), b.qw(), b.flags()));
        }
        return new Sample(s.rx() + d[0] * left, s.ry() + d[1] * left, s.rz() + d[2] * left,
                out, s.settled());
    }

    /** The pose at playhead time, not yet corrected. */
    private @Nullable Sample raw(double now) {
        // Cleared up front so every return path below, including the empty case, leaves a fresh
        // reading for sample and push.
        rawAhead = false;
        if (snaps.isEmpty()) return null;
        // Playhead in server sim time: the caller's clock mapped through the arrival gap, then set
        // back by the current delay.
        double t = now - gap - delay();
        Snap before = null, after = null, prev = null;
        // Leaves before as the last snap at or before t, prev as the one before that, and after as
        // the first snap past t.
        for (Snap s : snaps) {
            if (s.time() <= t) {
                prev = before;
                before = s;
            } else { after = s; break; }
        }
        // The playhead is older than every kept snap, so the oldest is held rather than
        // extrapolated backwards.
        if (before == null) return of(snaps.peekFirst());
        if (after == null) {
            // The playhead ran past the newest snap. Extrapolate instead of freezing:
            // the body rolls slightly past where it was last seen. Settled bodies
            // hold still.
            if (prev == null || before.settled()) return of(before);
            // Only a playhead strictly past the newest snap counts as ahead; landing exactly on it
            // is real data.
            rawAhead = t > before.time();
            // Example: newest at 5.00 and t = 5.30 gives by = min(0.15, 0.30) = 0.15, so the
            // overshoot counted is never more than AHEAD.
            return ahead(prev, before, Math.min(AHEAD, t - before.time()));
        }

        // Example: snaps at 1.0 and 1.1 with t = 1.025 give f = 0.25.
        double f = (t - before.time()) / (after.time() - before.time());
        return lerp(before, after, f);
    }

    /** Carries the last snap's motion forward by {@code by} seconds, eased so it levels off at {@link #AHEAD_FADE}. */
    static Sample ahead(Snap a, Snap b, double by) {
        double span = b.time() - a.time();
        // With no time to carry, a near-zero span to divide by, or bone lists that do not line up,
        // the newest snap is held as is.
        if (by <= 0 || span < 1e-6 || a.bones().size() != b.bones().size()) return of(b);

        // Constant velocity from the last two snaps, over the eased carry time.
        double f = carried(by) / span;
        List<Bone> out = new ArrayList<>(b.bones().size());
        for (int i = 0; i < b.bones().size(); i++) {
            Bone p = a.bones().get(i), q = b.bones().get(i);
            out.add(new Bone(q.x() + (q.x() - p.x()) * f, q.y() + (q.y() - p.y()) * f,
                    q.z() + (q.z() - p.z()) * f, q.qx(), q.qy(), q.qz(), q.qw(), q.flags()));
        }
        // Rotations are taken from b unchanged, and the result is never marked settled, since it
        // is motion projected forward.
        return new Sample(b.rx() + (b.rx() - a.rx()) * f, b.ry() + (b.ry() - a.ry()) * f,
                b.rz() + (b.rz() - a.rz()) * f, out, false);
    }

    /** How far ahead this carries for {@code by} seconds, in seconds. Levels off at the fade. */
    public static double carried(double by) {
        // Example: by = 0.06 gives 0.06 * (1 - e^-1) ≈ 0.038; large by approaches 0.06 but never
        // reaches it. A negative by counts as zero.
        return AHEAD_FADE * (1.0 - Math.exp(-Math.max(0.0, by) / AHEAD_FADE));
    }

    private static Sample of(Snap s) {
        // Passes the snap's bone list straight through rather than building a new one.
        return new Sample(s.rx(), s.ry(), s.rz(), s.bones(), s.settled());
    }

    static Sample lerp(Snap a, Snap b, double f) {
        // Bone lists that do not line up cannot be blended, so the later snap is used whole.
        if (a.bones().size() != b.bones().size()) return of(b);
        // Clamped so the result never leaves the segment between a and b.
        f = Math.max(0, Math.min(1, f));
        double rx = a.rx() + (b.rx() - a.rx()) * f;
        double ry = a.ry() + (b.ry() - a.ry()) * f;
        double rz = a.rz() + (b.rz() - a.rz()) * f;
        List<Bone> out = new ArrayList<>(a.bones().size());
        for (int i = 0; i < a.bones().size(); i++) out.add(lerp(a.bones().get(i), b.bones().get(i), f));
        // Settled follows the later snap, so rest shows only once the blend is heading into a
        // resting pose.
        return new Sample(rx, ry, rz, out, b.settled());
    }

    static Bone lerp(Bone a, Bone b, double f) {
        double x = a.x() + (b.x() - a.x()) * f;
        double y = a.y() + (b.y() - a.y()) * f;
        double z = a.z() + (b.z() - a.z()) * f;
        // Quaternions q and -q are the same rotation; when the dot product is negative, b is
        // flipped so the blend takes the shorter way.
        double dot = a.qx() * b.qx() + a.qy() * b.qy() + a.qz() * b.qz() + a.qw() * b.qw();
        double s = dot < 0 ? -1 : 1;
        double qx = a.qx() + (b.qx() * s - a.qx()) * f;
        double qy = a.qy() + (b.qy() * s - a.qy()) * f;
        double qz = a.qz() + (b.qz() * s - a.qz()) * f;
        double qw = a.qw() + (b.qw() * s - a.qw()) * f;
        // Linear blending shortens the quaternion, so it is renormalised to unit length.
        double len = Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
        // A near-zero length leaves no direction to normalise, so b is returned as is.
        if (len < 1e-9) return b;
        // Flags are not blended; they switch from a's to b's at the halfway point.
        return new Bone(x, y, z, qx / len, qy / len, qz / len, qw / len, f < 0.5 ? a.flags() : b.flags());
    }
}
