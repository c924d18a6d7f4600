/*
 * Pure helpers for a body that either simulates itself or follows frames streamed by its owner.
 * Mode and flying pick the source, ease and slide pace the blend toward the stream, and stepEnd
 * and gravityLead place simulated steps in time. Unchanged and sendNow decide when the owner sends
 * a pose. All state, such as the previous flying flag or the last sent pose and time, is held by
 * callers and passed in.
 */
package dev.tomer.visceral.sync;

import dev.tomer.visceral.remains.RemainsPose;

import java.util.List;

/**
 * Decides whether a body runs its own simulation or follows the owner's stream, and how to blend
 * and pace between the two. No engine types.
 */
public final class FollowMath {

    public enum Mode {
        /** Running the body's own simulation. */
        OWN,
        /** Interpolating the owner's streamed frames. */
        STREAM
    }

    /** Offset beyond which a body counts as far from its stream. */
    public static final double FAR = 8.0;

    /** Seconds the ease toward the stream takes. */
    public static final double EASE = 0.35;

    /** Value of the ease curve at its start. */
    public static final double EASE_FROM = 0.15;

    /** Catch-up speed per unit of distance behind. */
    public static final double SLIDE_RATE = 4.0;
    /** Lowest catch-up speed, so the body arrives rather than only approaching. */
    public static final double SLIDE_MIN = 1.5;

    public static final double AGREE = 0.03;

    /** Largest bone move, and smallest rotation dot product, that count as unchanged. */
    public static final double STILL_MOVE = 0.004;
    /**
     * A dot product of 0.99999 is a turn of about half a degree.
     */
    public static final double STILL_TURN = 0.99999;

    /** Seconds after which an unchanged pose is sent anyway. */
    public static final double KEEP_ALIVE = 0.4;

    public static final double AGE_SLACK = 0.1;

    /** Speed above which a living body starts counting as flying, and below which it stops. */
    public static final double FLY_FROM = 5.0;
    public static final double FLY_TO = 1.5;

    /** Furthest, in seconds, a step end may lie behind now. */
    public static final double MOST_BEHIND = 0.25;

    public static Mode mode(boolean handled, boolean living, boolean matched, boolean settled) {
        // Treats the body as not flying.
        return mode(handled, living, matched, settled, false);
    }

    /**
     * {@link Mode#OWN} only for an unhandled, matched, unsettled body that is either not living or
     * flying; otherwise {@link Mode#STREAM}.
     */
    public static Mode mode(boolean handled, boolean living, boolean matched,
                            boolean settled, boolean flying) {
        // Handled or settled bodies always stream, and a living body simulates itself only while
        // flying. Example: unhandled, living, matched and unsettled but not flying gives STREAM.
        return !handled && (!living || flying) && matched && !settled
                ? Mode.OWN : Mode.STREAM;
    }

    /** Whether an unhandled living body flies, with hysteresis between the two speeds. */
    public static boolean flying(boolean was, boolean handled, boolean living, double speed) {
        // A body starts flying above 5.0 and stops only below 1.5, so a speed of 3 keeps whatever
        // state it had. Handled or non-living bodies never fly.
        if (!handled && living) return speed > (was ? FLY_TO : FLY_FROM);
        return false;
    }

    /** Gravity's lead over a step split into {@code substeps} parts. */
    public static double gravityLead(double g, double dt, int substeps) {
        // Substeps below one count as one. The lead is g*dt*(n+1)/(2n): one substep gives g*dt,
        // four give 0.625*g*dt, and it tends to half of g*dt as n grows.
        int n = Math.max(1, substeps), fromRest = n + 1;
        return g * dt * fromRest / (2.0 * n);
    }

    /** Where the last step ended, at most {@link #MOST_BEHIND} before {@code now}. */
    public static double stepEnd(double now, double left, double scale) {
        // left / scale turns remaining time into seconds, capped at MOST_BEHIND: left 0.1 with
        // scale 0.5 gives now - 0.2. A near-zero scale or nothing left returns now.
        if (scale > 1e-6 && left > 0) return now - Math.min(MOST_BEHIND, left / scale);
        return now;
    }

    /** Smoothstep from {@link #EASE_FROM} to one over {@link #EASE} seconds. */
    public static double ease(double elapsed) {
        double t = Math.max(0, Math.min(1, elapsed / EASE));
        // Elapsed is clamped to [0, EASE]: at 0 the value is 0.15, at 0.175 seconds (t = 0.5) it
        // is 0.575, and from 0.35 seconds on it is 1.
        return EASE_FROM + (1 - EASE_FROM) * t * t * (3 - 2 * t);
    }

    /** How much of the distance behind to cover in {@code dtSeconds}. */
    public static double slide(double behind, double dtSeconds) {
        if (behind <= 0 || dtSeconds <= 0) return 0;
        // Speed is the distance behind times SLIDE_RATE, but at least SLIDE_MIN, and the step
        // never overshoots. Example: 0.2 behind over 0.05 s gives speed max(1.5, 0.8) = 1.5, a
        // step of 0.075; 0.05 behind gives min(0.05, 0.075) = 0.05.
        return Math.min(behind, Math.max(SLIDE_MIN, behind * SLIDE_RATE) * dtSeconds);
    }

    /** Whether the offset exceeds {@link #FAR}. */
    public static boolean far(double off) {
        return off > FAR;
    }

    /**
     * Whether the last streamed pose and this one match: every bone moved no more than
     * {@link #STILL_MOVE}, turned no more than {@link #STILL_TURN} allows, and kept its flags.
     */
    public static boolean unchanged(List<RemainsPose.Bone> last, double lx, double ly, double lz,
                                    List<RemainsPose.Bone> now, double nx, double ny, double nz) {
        // A missing last pose or a changed bone count always counts as changed. Bone offsets are
        // added to each pose's root, so moving only the root counts as motion.
        if (last == null || last.size() != now.size()) return false;
        double minStep2 = 1.6e-5; // STILL_MOVE squared
        for (int i = 0; i < now.size(); i++) {
            var a = last.get(i);
            var b = now.get(i);
            double dx = b.x() + nx - (a.x() + lx);
            double dy = b.y() + ny - (a.y() + ly);
            double dz = b.z() + nz - (a.z() + lz);
            // Absolute dot product, because q and -q are the same rotation.
            double quat = Math.abs(a.qx() * b.qx() + a.qy() * b.qy() + a.qz() * b.qz() + a.qw() * b.qw());
            if (dx * dx + dy * dy + dz * dz > minStep2 || quat < STILL_TURN || a.flags() != b.flags()) return false;
        }
        return true;
    }

    /**
     * Whether to send a pose now: when the budget allows it and the pose changed, or when it has
     * been unchanged for {@link #KEEP_ALIVE} seconds.
     *
     * @param unchanged {@link #unchanged} against the last streamed pose
     */
    public static boolean sendNow(double elapsed, double lastSent, boolean unchanged) {
        // StreamBudget.due gates every send, keep-alive included. A changed pose goes out as soon
        // as the budget allows; an unchanged one only once 0.4 seconds have passed since the last
        // send.
        return StreamBudget.due(elapsed, lastSent) && (!unchanged || elapsed - lastSent >= KEEP_ALIVE);
    }

    private FollowMath() {}
}
