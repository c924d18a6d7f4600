/*
 * Per-body state machine that turns a stream of pose stamps into POSE, HOLD, HOLD_THEN_POSE or
 * nothing, rate-limited by StreamBudget.due. decide is called each tick with whether the pose
 * changed; rested is called when the body comes to rest and counts as a send. The rested and still
 * flags, along with the stamps of the last send and the newest resting pose, carry state between
 * calls. holdStamp is meant to be read after decide returns one of the two hold results.
 */
package dev.tomer.visceral.sync;

/**
 * Decides, body by body, what goes out this tick: a pose while the body moves, a
 * hold while it rests, and a hold followed by a pose when it wakes up.
 */
public final class StreamPacer {
    /**
     * Set by rested() and cleared on the next pose; it makes the next change send a hold first.
     */
    private boolean rested;
    /** Whether the last thing sent was a hold. */
    private boolean still;

    public enum Send {
        NONE,
        /** In motion: the pose itself. */
        POSE,
        /** At rest: that it is holding. */
        HOLD,
        /** Woke up: a hold first, then the pose. */
        HOLD_THEN_POSE
    }

    /** Newest stamp seen at rest. */
    private double stillStamp = Double.NEGATIVE_INFINITY;
    /**
     * Stamp of the last send; decide refuses anything not newer, so stamps go out strictly
     * increasing.
     */
    private double lastStamp = Double.NEGATIVE_INFINITY;
    private double sentAt = Double.NEGATIVE_INFINITY;
    /** Stamp of the held pose to send. */
    private double holdStamp;

    /**
     * unchanged means the pose matches what was sent before. Nothing goes out until a full
     * interval has passed and the stamp is newer.
     */
    public Send decide(double now, double stamp, boolean unchanged) {
        if (!StreamBudget.due(now, sentAt) || stamp <= lastStamp)
            return Send.NONE;
        if (!unchanged) {
            // Waking from rest: send a hold ahead of the pose. After rested(), the
            // hold sits at most one interval before the new stamp; otherwise it is
            // the newest stamp seen at rest.
            boolean hold = rested || (still && stillStamp > lastStamp);
            // Example: lastStamp 10.0 and stamp 10.5 give max(10.433, 10.25) ≈ 10.433; with stamp
            // 10.05 the midpoint 10.025 wins, keeping the hold after the last sent stamp.
            holdStamp = rested ? Math.max(stamp - 1.0 / StreamBudget.HZ, (lastStamp + stamp) / 2)
                               : stillStamp;
            still = false;
            rested = false;
            sent(now, stamp);
            return hold ? Send.HOLD_THEN_POSE : Send.POSE;
        }
        // Recorded even when the hold below is throttled, so a wake-up can still send this resting
        // stamp.
        stillStamp = stamp;
        // While resting, repeat the hold only every 0.4 seconds.
        if (still && now - sentAt < 0.4) return Send.NONE;
        still = true;
        holdStamp = stamp;
        sent(now, stamp);
        return Send.HOLD;
    }

    /** Marks the body as come to rest, counted as a send at {@code now}. */
    public void rested(double now, double stamp) {
        rested = true;
        still = true;
        stillStamp = stamp;
        // Takes the larger stamp so lastStamp never moves backwards; sentAt = now also blocks
        // decide for one interval.
        sent(now, Math.max(lastStamp, stamp));
    }

    private void sent(double now, double stamp) {
        sentAt = now;
        lastStamp = stamp;
    }

    /** Stamp to send for a {@link Send#HOLD}. */
    public double holdStamp() { return holdStamp; }

    /** Time this body was last sent at, or minus infinity. */
    public double sentAt() { return sentAt; }

    /** Back to nothing sent. */
    public void reset() {
        rested = false;
        still = false;
        // holdStamp is left as it was; only decide reads a new value into it before any hold it
        // returns.
        stillStamp = lastStamp = sentAt = Double.NEGATIVE_INFINITY;
    }
}
