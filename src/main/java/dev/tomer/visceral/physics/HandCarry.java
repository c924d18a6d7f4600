/*
 * Carries a held ragdoll island with a moving hand, one frame at a time. start places the hand;
 * frame then moves the island rigidly by the hand's step, pins the grip to the hand and, unless
 * the step looks like a teleport, updates an exponentially smoothed hand speed. That speed yields
 * the felt speed change, a wind and a flap, which go into the velocities of the carried parts.
 * Scratch vectors are reused between frames, so one instance serves one carry at a time.
 */
package dev.tomer.visceral.physics;

import org.joml.Vector3d;

/**
 * A held creature follows the hand.
 *
 * <p>The island hanging from the grip moves rigidly with the hand. Unless the
 * hand teleported, its smoothed speed then drives three effects on every
 * carried part: the felt speed change (inertia), a glide wind along the speed
 * and a lateral flap that grows with the wind.
 */
public final class HandCarry {
    /** Smoothing time for the speed estimate (absorbs frame-rate jitter), and
     *  the cap on the felt speed change per second. */
    static final double SPEED_SMOOTHING = 0.06, MOST_FELT = 70;
    /** A hand moving faster than this per second is a teleport, not a carry. */
    static final double TELEPORT_SPEED = 240;
    /** A single hand step longer than this is a teleport too. */
    static final double TELEPORT_STEP = 6;
    /** Wind strength: {@code wind = speed × windWay(speed) × WIND × |speed| × dt}. */
    static final double WIND = 0.0095;
    /** Flap amplitude, as a fraction of the wind, and its rate. */
    static final double FLAP = 0.3, FLAP_RATE = 15;
    /** Dive band, in degrees below horizontal, over which the wind turns from
     *  braking to pushing. */
    static final double DIVE_FROM = 35, DIVE_AT = 55;
    /** Speed band over which the wind turns from braking to pushing. */
    static final double DRIVEN_FROM = 10, DRIVEN_AT = 16;
    /** Velocity decay rates of the carried parts and of the gripped part. */
    static final double SWING_DAMPING = 1.1, GRIP_DAMPING = 9;

    public final Vector3d hand = new Vector3d();
    /** The hand's velocity, exponentially smoothed. */
    public final Vector3d speed = new Vector3d();
    /** Seconds spent carried, the phase of the flap. */
    private double time;
    private final Vector3d step = new Vector3d();
    private final Vector3d felt = new Vector3d();
    private final Vector3d was = new Vector3d();
    private final Vector3d wind = new Vector3d();
    private final Vector3d across = new Vector3d();

    /**
     * The velocity's angle below horizontal in degrees, 0 when still or rising. (0,-10,0) gives
     * 90; (10,-10,0) gives asin(0.707) = 45.
     */
    private static double below(Vector3d speed) {
        double fast = speed.length();
        return fast < 1.0E-6 ? 0
                : Math.toDegrees(Math.asin(Math.max(0, Math.min(1, -speed.y / fast))));
    }

    /**
     * Smoothstep: 0 below from, 1 above to, with an S-curve between.
     */
    private static double smooth(double v, double from, double to) {
        double t = Math.max(0, Math.min(1, (v - from) / (to - from)));
        return t * t * (3 - 2 * t);
    }

    /**
     * Which way the wind leans in a speed, -1..1: against the motion until the
     * hand dives steeply and fast enough, then smoothly with it.
     */
    static double windWay(Vector3d speed) {
        // The product of two smoothsteps in [0,1] mapped to [-1,1]. A 45° dive at speed 13 gives
        // 0.5*0.5 = 0.25, so 2*0.25-1 = -0.5, still mostly braking.
        return 2 * smooth(below(speed), 35, 55) * smooth(speed.length(), 10, 16) - 1;
    }

    /** Whether the hand is moving fast and steeply downward. */
    public static boolean diving(Vector3d speed) {
        // True at the points where windWay starts to leave -1.
        return speed.length() > DRIVEN_FROM && below(speed) > DIVE_FROM;
    }

    /**
     * The first frame's step is measured from at, so calling this first avoids a jump from a stale
     * hand position.
     */
    public void start(Vector3d at) {
        hand.set(at);
        speed.zero();
        was.zero();
    }

    /** One {@code dt}-second step: the carried island follows the hand, and
     *  unless the hand teleported, the speed is tracked and felt motion, wind
     *  and flap are applied. */
    public void frame(Ragdoll body, Pin grip, Vector3d to, double dt) {
        step.set(to).sub(hand);
        hand.set(to);
        // Recomputed on every call, because joints can break between frames.
        boolean[] carried = body.island(grip.body); // per CALL: joints change
        body.translate(step, carried);
        grip.world.set(to); // the grip sits at the hand
        // With no time passed, the island still moves, but the speed update, which divides by dt,
        // is skipped.
        if (dt <= 0) return;
        double moved = step.length();
        // A teleport leaves the speed, felt motion and flap time as they were.
        if (moved > TELEPORT_STEP || moved / dt > TELEPORT_SPEED) return;
        time += dt;
        // With dt=0.06, keep = e^-1 ≈ 0.37, so the newest motion weighs about 0.63.
        double keep = Math.exp(-dt / SPEED_SMOOTHING);
        was.set(speed);
        // Exponential moving average: weight 1-keep for the newest motion.
        speed.mul(keep).fma((1 - keep) / dt, step);
        // Old minus new speed: when the hand speeds up the parts get a push backwards, so they lag
        // like a dangling load.
        felt.set(was).sub(speed); // this frame's speed drop, as lost motion
        double most = MOST_FELT * dt;
        // Capped at 70*dt, e.g. 3.5 at dt=0.05.
        if (felt.lengthSquared() > most * most) felt.normalize(most);
        double fast = speed.length();
        // Glide wind along the speed, leaning by windWay.
        wind.set(speed).mul(windWay(speed) * WIND * fast * dt);
        double windLength = wind.length();
        // Flap direction: horizontal, perpendicular to the speed.
        across.set(speed.z, 0, -speed.x);
        if (across.lengthSquared() > 1.0E-6) across.normalize();
        else across.set(1, 0, 0);
        // Carried velocities decay; the gripped part is damped harder.
        double fade = Math.exp(-SWING_DAMPING * dt),
               gripFade = Math.exp(-GRIP_DAMPING * dt);
        for (RigidBody b : body.bodies) {
            if (b.disabled || !Ragdoll.in(carried, b)) continue;
            // Every carried part gets the same felt and wind; only the decay differs for the grip.
            b.vel.mul(b == grip.body ? gripFade : fade).add(felt).add(wind);
            if (windLength > 1.0E-5) {
                // phase-offset per part, scaled by the wind
                double flap = Math.sin(time * FLAP_RATE + b.index * 1.9)
                        * FLAP * windLength;
                b.vel.fma(flap, across);
                // A slower (0.7×), smaller (0.6×) vertical bob alongside the sideways flap.
                b.vel.y += Math.cos(time * FLAP_RATE * 0.7 + b.index * 2.3)
                        * FLAP * 0.6 * windLength;
            }
        }
        body.wake();
    }
}
