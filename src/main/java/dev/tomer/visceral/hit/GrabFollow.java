/*
 * Math for dragging a grabbed body after a hand, kept free of world objects. omega and mostSpeed
 * map grab strength to a spring rate and a chase speed cap. handVel smooths hand velocity from
 * position samples, and lead clamps a ping-based lead in ticks. step advances a critically damped
 * spring for one tick toward the target, updating the velocity it is given and capping the step
 * length. Callers keep the velocity array between ticks and feed it back in. Its slot 0 is x and
 * slot 1 is z.
 */
package dev.tomer.visceral.hit;

/** How a grabbed body follows the grabbing hand: a spring rate and speed
 *  cap from the grab's strength, the hand's velocity from its samples, a
 *  clamped lead, and one tick of a critically damped follow spring. */
public final class GrabFollow {

    /** Spring rate (per second) at the weakest and the strongest press. */
    static final double OMEGA_LEAST = 2.0;
    /**
     * Spring rates are per second, and step converts them to per tick.
     */
    static final double OMEGA_MOST = 10.0;
    /** Most lead that lead() allows. */
    public static final double LEAD_MOST = 3.0;
    /** Longest gap between hand samples that handVel still trusts. */
    static final long GAP_MOST = 6L;

    private GrabFollow() {}

    /** Spring rate from press, monotone: weakest → OMEGA_LEAST, strongest →
     *  OMEGA_MOST. A non-finite ratio counts as the weakest. */
    public static double omega(double ratio) {
        // The ratio is clamped to 0..1 before use.
        double r = Math.max(0.0, Math.min(1.0, Double.isFinite(ratio) ? ratio : 0.0));
        // The 0.75 power raises low presses faster than a straight line would. For example, a
        // ratio of 0.5 gives 2 + 8·0.595 ≈ 6.76.
        return OMEGA_LEAST + (OMEGA_MOST - OMEGA_LEAST) * Math.pow(r, 0.75);
    }

    /** Chase speed cap from press, through {@link GrabStrength#dragSpeed}
     *  with a practically unbounded top. */
    public static double mostSpeed(double ratio) {
        return GrabStrength.dragSpeed(ratio, 1.0E6);
    }

    /** Hand velocity in blocks/tick from two samples {@code gap} ticks
     *  apart, blended half and half with the old estimate so one jittery
     *  frame can't fling the body. A gap outside 1..GAP_MOST returns zero. */
    public static double[] handVel(double[] before, double[] was, double[] now, long gap) {
        // A gap of zero, a negative gap or a stale one gives zero velocity rather than dividing by
        // a bad gap.
        if (gap < 1 || gap > GAP_MOST) return new double[] {0, 0, 0};
        double[] out = new double[3];
        for (int i = 0; i < 3; i++) {
            // For example, a sample moving from 0 to 3 over 2 ticks gives 1.5. Blended with an old
            // estimate of 0.5, the result is 1.0.
            double v = (now[i] - was[i]) / gap;
            // A non-finite result for an axis resets that axis to zero instead of carrying NaN or
            // infinity into the estimate.
            out[i] = Double.isFinite(v) ? 0.5 * before[i] + 0.5 * v : 0.0;
        }
        return out;
    }

    /** Lead in ticks, clamped to 0..LEAD_MOST. */
    public static double lead(long pingTicks) {
        // Negative pings give zero lead.
        return Math.max(0.0, Math.min(LEAD_MOST, pingTicks));
    }

    /** One tick of a critically damped spring pulling (x, z) toward the hand
     *  at (tx, tz), in closed form, with the step capped at {@code most}/20
     *  blocks. Mutates {@code vel} in place and returns the step, so the whole
     *  response is testable with no world attached. */
    public static double[] step(double x, double z, double[] vel, double tx, double tz,
            double omega, double most) {
        double w = Math.max(0.0, omega) / 20.0;     // per-second → per-tick
        double e = Math.exp(-w);                    // critically-damped decay
        double ex = x - tx, ez = z - tz;            // displacement from the chased hand
        // This uses the critically damped solution x(t) = target + (e0 + (v0 + w·e0)·t)·e^(−wt),
        // taken at t = 1 tick.
        double ax = vel[0] + w * ex, az = vel[1] + w * ez;   // closed-form coefficient
        double nx = tx + (ex + ax) * e, nz = tz + (ez + az) * e;        // closed-form position
        // Both velocity components are computed from the old vel values before either is
        // overwritten, so the x and z updates do not interfere with each other.
        vel[0] = (vel[0] - w * ax) * e; vel[1] = (vel[1] - w * az) * e; // closed-form velocity
        double dx = nx - x, dz = nz - z;
        double len = Math.hypot(dx, dz), cap = Math.max(0.0, most) / 20.0;
        // The 1e-12 guard avoids dividing by a near-zero length when the cap is zero.
        if (len > cap && len > 1e-12) {
            dx *= cap / len; dz *= cap / len;       // cap the step
            // After capping, the stored velocity is the capped step itself, so the next tick
            // starts from the motion that actually happened.
            vel[0] = dx; vel[1] = dz;
        }
        return new double[] {dx, dz};
    }
}
