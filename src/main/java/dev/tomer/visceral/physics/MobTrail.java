/*
 * Keeps a bounded queue of positions a mob has passed through and turns it into steering targets
 * for a body following it. record adds crumbs as the mob moves. steer calls aim, which consumes
 * the crumbs the body has reached and picks the next one, then caps the horizontal move and adds a
 * lift from lift(). leftBehind counts time spent too far away; once it fires, carryStep moves the
 * body toward a goal in shares over CARRY_SECONDS and empties the trail when the carry ends. The
 * behind timer and the carry countdown are the state linking these calls, and clear resets both
 * along with the crumbs.
 */
package dev.tomer.visceral.physics;

import java.util.ArrayDeque;
import java.util.Iterator;

import org.joml.Vector3d;

/**
 * A trail of breadcrumbs left by a live mob, which its limp body follows.
 *
 * <p>The torso is steered toward the next crumb it has not yet stood over, lifted to
 * the height of what the mob walked over nearby. When the body falls too far behind,
 * it is carried toward the mob over a short time instead, and the trail is dropped.
 */
public final class MobTrail {
    /** Least distance between consecutive crumbs. */
    static final double SPACING = 0.25;
    /** Most crumbs kept; the oldest drop first. */
    static final int MOST_POINTS = 64;
    /** Horizontal distance within which the torso counts as over a crumb. */
    static final double REACHED = 0.45;
    /** Extra height added over the aim point when lifting the torso. */
    static final double CLEAR = 0.15;
    /** Horizontal gap beyond which the body counts as behind. */
    public static final double BEHIND = 1.6;
    /** Height below the mob beyond which the body counts as behind. */
    public static final double BELOW = 0.75;
    /** How long the body may stay behind before it is carried. */
    public static final double STUCK_SECONDS = 0.75;
    /** Gap beyond which the body is carried at once. */
    public static final double LOST = 4;
    /** How long a carry takes. */
    public static final double CARRY_SECONDS = 0.2;

    /**
     * The oldest crumb is at the head and the newest at the tail; each entry is {x, y, z}.
     */
    private final ArrayDeque<double[]> points = new ArrayDeque<>();
    /**
     * Seconds spent behind in a row; reset when the body is close again or when a carry starts.
     */
    private double behindFor;
    /**
     * Seconds of carry remaining; positive only while a carry is under way.
     */
    private double carryLeft;
    /** Horizontal reach within which crumbs and the mob raise the aim height. */
    static final double LOOK_AHEAD = 1;

    public void clear() {
        points.clear();
        behindFor = 0;
        carryLeft = 0;
    }

    /** Whether a carry toward the mob is under way. */
    public boolean carrying() {
        return carryLeft > 0;
    }

    /** Drop a crumb once the mob has stepped far enough from the last. */
    public void record(double x, double y, double z) {
        double[] last = points.peekLast();
        if (last != null) {
            double dx = x - last[0], dy = y - last[1], dz = z - last[2];
            // Compares squared distances to avoid a square root. Example: a step of 0.2 from the
            // last crumb is skipped, while 0.3 adds a new crumb.
            if (dx * dx + dy * dy + dz * dz < SPACING * SPACING) return;
        }
        points.addLast(new double[]{x, y, z});
        while (points.size() > MOST_POINTS) points.removeFirst();
    }

    /**
     * Where the torso should be heading, written to {@code out}: crumbs up to the last
     * one the body stands over are dropped, and the aim is the next crumb (or the mob
     * when none is left), raised to the highest crumb and the mob within
     * {@link #LOOK_AHEAD} of the body.
     */
    public void aim(double bodyX, double bodyZ, double mobX, double mobY, double mobZ,
                    double[] out) {
        // Index of the newest crumb within REACHED horizontally, or -1 when none is.
        int last = -1;
        int i = 0;
        for (double[] p : points) {
            double dx = p[0] - bodyX, dz = p[2] - bodyZ;
            // Height is ignored here, so a crumb above or below the body still counts as reached.
            if (dx * dx + dz * dz < REACHED * REACHED) last = i;
            i++;
        }
        Iterator<double[]> it = points.iterator();
        // Removes that crumb and every older one. Example: with six crumbs and the body over index
        // 3, four are removed and the old index 4 becomes the head.
        for (; last >= 0 && it.hasNext(); last--) {
            it.next();
            it.remove();
        }
        double[] next = points.peekFirst();
        if (next == null) {
            out[0] = mobX;
            out[1] = mobY;
            out[2] = mobZ;
            return;
        }
        out[0] = next[0];
        out[1] = next[1];
        out[2] = next[2];
        // The height is only raised, never lowered, and only by crumbs horizontally within
        // LOOK_AHEAD of the body, so a step up ahead lifts the aim before the body reaches it.
        for (double[] p : points) {
            double dx = p[0] - bodyX, dz = p[2] - bodyZ;
            if (dx * dx + dz * dz < LOOK_AHEAD * LOOK_AHEAD) {
                out[1] = Math.max(out[1], p[1]);
            }
        }
        // The mob's own position counts too when it is close to the body.
        double dx = mobX - bodyX, dz = mobZ - bodyZ;
        if (dx * dx + dz * dz < LOOK_AHEAD * LOOK_AHEAD) {
            out[1] = Math.max(out[1], mobY);
        }
    }

    /**
     * Move {@code pin} toward the aim point, at most {@code most} horizontally, and to
     * the torso's height plus the lift; returns the lift.
     */
    public double steer(Vector3d pin, Vector3d torso, double underside, double riseSpeed,
                        double mobX, double mobY, double mobZ, double most) {
        // Aims from the torso's position but moves the pin; the aim point goes into the shared
        // aimed array.
        aim(torso.x, torso.z, mobX, mobY, mobZ, aimed);
        double tx = aimed[0], tz = aimed[2];
        double dx = tx - pin.x, dz = tz - pin.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        // Scales the horizontal offset down to length most. Because d > most here, d is also kept
        // away from zero.
        if (d > most) {
            tx = pin.x + dx / d * most;
            tz = pin.z + dz / d * most;
        }
        double up = lift(aimed[1], underside, riseSpeed);
        // The height comes from the torso, not the aim point, so the pin sits above the torso by
        // the lift alone.
        pin.set(tx, torso.y + up, tz);
        return up;
    }

    /**
     * Scratch array reused by every steer call, so two steer calls on one trail must not overlap.
     */
    private final double[] aimed = new double[3];

    /** Most lift, and how much of the rise speed is taken off the lift. */
    static final double MOST_LIFT = 0.4;
    static final double LIFT_DAMPING = 0.1;

    /**
     * How far to lift the torso so its underside clears {@code pointY}: zero when the
     * point is not above the underside, capped at {@link #MOST_LIFT} and reduced while
     * the body is already rising.
     */
    public static double lift(double pointY, double underside, double riseSpeed) {
        double up = pointY - underside;
        // A gap of 0.02 or less counts as already clear.
        if (up <= 0.02) return 0;
        // Example: a point 0.3 above the underside while rising at 0.5 gives min(0.45, 0.4) = 0.4,
        // minus 0.05, so 0.35. A fast rise drives the lift to 0, never below.
        return Math.max(0, Math.min(up + CLEAR, MOST_LIFT) - riseSpeed * LIFT_DAMPING);
    }

    /**
     * Whether the body should now be carried toward the mob: at once when the gap is
     * beyond {@link #LOST}, or after it has been behind ({@link #BEHIND} or
     * {@link #BELOW}) for longer than {@link #STUCK_SECONDS}. Reads false while a carry
     * is already under way.
     */
    public boolean leftBehind(double gap, double below, double dt) {
        // No new carry starts until the current one has run out.
        if (carryLeft > 0) return false;
        if (gap > LOST) {
            behindFor = 0;
            carryLeft = CARRY_SECONDS;
            return true;
        }
        // Either the horizontal gap or the drop below the mob keeps the timer running. Example: at
        // dt 0.05, 16 behind ticks reach 0.8 s and trigger a carry.
        if (gap > BEHIND || below > BELOW) behindFor += dt;
        else behindFor = 0;
        if (behindFor > STUCK_SECONDS) {
            behindFor = 0;
            carryLeft = CARRY_SECONDS;
            return true;
        }
        return false;
    }

    /**
     * One tick of a carry: writes into {@code out} the share of the way from
     * {@code torso} to {@code goal} to cover this tick and returns true, or false when
     * no carry is under way. The trail is cleared when the carry ends.
     */
    public boolean carryStep(Vector3d torso, Vector3d goal, double dt, Vector3d out) {
        if (carryLeft <= 0) return false;
        // share is the fraction of the remaining gap to close this tick. With carryLeft 0.2 and dt
        // 0.05 the shares run about 1/4, 1/3, 1/2 and then 1, which covers roughly a quarter of a
        // fixed gap each tick.
        double share = carryLeft <= dt ? 1 : dt / carryLeft;
        carryLeft = Math.max(0, carryLeft - dt);
        out.set(goal).sub(torso).mul(share);
        // The trail is emptied only on the tick the carry ends, so aim falls back to the mob until
        // new crumbs are recorded.
        if (carryLeft <= 0) points.clear();
        return true;
    }
}
