/*
 * Turns a block's friction into a grip multiplier scaled so that stone gives exactly 1, and
 * simulates how far a body sliding along a slope travels before it stops. Both methods are static
 * and keep no state. slopeRun calls XpbdSolver.slopeGrip with the slope's cosine and the current
 * speed on every step, so its result depends on that factor.
 */
package dev.tomer.visceral.physics;

/**
 * How sticky a top surface is to a sliding gel body, kept apart from the integrator so it can be
 * checked on its own.
 *
 * <p>The body uses the {@linkplain XpbdSolver#slopeGrip confinement} factor in its ground contacts;
 * the grip factor here scales it. The block's own friction is never changed.</p>
 */
public final class BlockGrip {
    /** The block friction (slipperiness) of stone, the reference surface. */
    public static final double STONE = 0.6;

    public static final double MIN = 0.03;
    public static final double MAX = 1.5;

    private BlockGrip() {}

    /**
     * Grip factor for a top with that block {@code friction}.
     *
     * <p>Calibrated so stone lands at exactly {@code 1.0}. The grip falls as the surface grows more
     * slippery (floored at {@link #MIN}) and rises as it grows stickier (capped at {@link #MAX}). A
     * non-finite friction gives {@code 1.0}.</p>
     */
    public static double of(double friction) {
        if (!Double.isFinite(friction)) return 1.0;
        // Worked numbers: stone at 0.6 gives (1 − 0.588)/(1 − 0.588) = 1, friction 0.98 gives
        // about 0.096, and friction 0 gives about 2.43. Any friction above roughly 1.02 makes the
        // numerator negative.
        double g = (1.0 - 0.98 * friction) / (1.0 - 0.98 * STONE);
        // The clamp turns the 2.43 for friction 0 into 1.5 and lifts negative or tiny results to
        // 0.03.
        return Math.max(MIN, Math.min(MAX, g));
    }

    /**
     * The along-slope distance a speed {@code v0} covers before it stops, or {@code -1} if it never
     * stops within 60 time units or stops on a slope too steep to hold it.
     *
     * <p>Integrates the slope deceleration with a fixed step {@code dt}.</p>
     */
    public static double slopeRun(double tanL, double g, double angleRad, double v0,
                                  double slopeAccel, double dt) {
        double s = Math.sin(angleRad);
        double c = Math.cos(angleRad);
        double v = v0;
        double t = 0.0;
        double travelled = 0.0;
        // dt must be positive, or t never reaches this limit.
        double limit = 60.0;
        while (t < limit) {
            // This is the net along-slope term: the sine pulls the body down, and the friction
            // term, scaled by the grip for this speed, holds it back. A positive value speeds the
            // body up.
            double slope = s - tanL * g * XpbdSolver.slopeGrip(c, v) * c;
            double cand = v + slopeAccel * slope * dt;
            if (cand <= 0.0) {
                // The speed would cross zero inside this step, so the last step counts as half a
                // step at the current speed.
                travelled += v * dt * 0.5;
                // A body that stops still gives -1 when the slope's tangent reaches 1.3 times
                // tanL·g.
                return Math.tan(angleRad) < tanL * g * 1.3 ? travelled : -1;
            }
            // Trapezoid rule: the average of the old and new speed times dt.
            travelled += (v + cand) * 0.5 * dt;
            v = cand;
            t += dt;
        }
        return -1;
    }
}
