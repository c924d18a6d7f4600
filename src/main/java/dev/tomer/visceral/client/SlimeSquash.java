/*
 * Stateless spring math: the caller keeps the squash amount x and its velocity v and advances the
 * pair with step until settled reports rest. hitKick and landingKick give velocity kicks for that
 * spring, and scale turns x into axis scales. halfHeight and gooParticles are standalone helpers;
 * gooParticles shares MIN_IMPACT with landingKick.
 */
package dev.tomer.visceral.client;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The pure squash-and-stretch math of jelly bodies, kept free of game
 * state so it can be tested like a spring: feed it impacts, step it in
 * time, read back the scale. An impact flattens the body along the hit
 * and fans it out sideways, like a water balloon; a negative amount
 * stretches the body long and thins it. The spring's output is clamped
 * to keep the body recognisable.
 * No Minecraft types - amount is the squash fraction (negative means
 * stretched).
 */
final class SlimeSquash {

    /** spring constants */
    static final double STIFFNESS = 190;
    static final double DAMPING = 10;
    /** keep the blob recognisable: never squash past this */
    static final double MAX_SQUASH = 0.16;
    /** and never stretch past this */
    static final double MAX_STRETCH = 0.08;
    /** impacts gentler than this squash nothing */
    static final double MIN_IMPACT = 1.5;

    private SlimeSquash() {}

    /**
     * Semi-implicit Euler steps of the damped spring toward rest at
     * x = 0. The step is sub-stepped at ~4 ms internally so the spring
     * stays stable at variable frame time; a single step over a long dt
     * would overshoot.
     */
    static double[] step(double x, double v, double dt) {
        // There is always at least one sub-step, so dt = 0 still runs once with h = 0. For
        // example, dt = 0.05 gives ceil(12.5) = 13 steps of about 3.85 ms.
        int steps = Math.max(1, (int) Math.ceil(dt / 0.004));
        double h = dt / steps;
        for (int i = 0; i < steps; i++) {
            // Velocity updates from the current x before x moves with the new velocity. This
            // semi-implicit order keeps the damped oscillation from gaining energy, which plain
            // explicit Euler does.
            v += (-STIFFNESS * x - DAMPING * v) * h;
            x += v * h;
        }
        return new double[] {x, v};
    }

    /** settled to invisibility: safe to drop the effect */
    static boolean settled(double x, double v) {
        return Math.abs(x) < 0.001 && Math.abs(v) < 0.01;
    }

    /**
     * Velocity kick from a hit's speed change: harder slams hit
     * harder, capped.
     */
    static double hitKick(double peakDelta) {
        // For example, peakDelta 4 gives 1.4. From about 6.29 up the kick caps at 2.2, and a
        // negative change gives 0.
        return Math.max(0.0, Math.min(2.2, peakDelta * 0.35));
    }

    /**
     * Velocity kick from landing: the impact past the squash threshold
     * kicks the spring, divided by sqrt(size) so small bodies jiggle
     * harder.
     */
    static double landingKick(double fallDistance, double size) {
        // The negated comparison makes a NaN fall distance give no kick as well.
        if (!(fallDistance > MIN_IMPACT)) return 0.0;
        // For example, a fall of 5 gives (5 - 1.5) * 0.32 = 1.12. Falls past about 9.6 hit the 2.6
        // cap.
        double kick = Math.min(2.6, (fallDistance - MIN_IMPACT) * 0.32);
        // Size is floored at 0.5, so a tiny body gains at most about 1.41x. Size 4 halves a 1.12
        // kick to 0.56.
        return kick / Math.sqrt(Math.max(0.5, size));
    }

    /**
     * Per-frame scale sideways and along the squash direction, volume
     * preserving (amount clamped to the soft limits). amount > 0 squashes:
     * along = 1 - amount, across = 1/sqrt(along); a stretch (amount < 0)
     * makes along > 1 and thins across. Jelly holds its volume as it
     * squashes; a silhouette that stayed fully fat sideways would read as
     * a pancake. Returns {across, along}.
     */
    static double[] scale(double amount) {
        // For example, amount 0.3 clamps to 0.16, giving along 0.84 and across about 1.091, with
        // along * across² = 1. Amount -0.2 clamps to -0.08, giving along 1.08 and across about
        // 0.962.
        double a = Math.max(-MAX_STRETCH, Math.min(MAX_SQUASH, amount));
        double along = 1.0 - a;
        return new double[] {1.0 / Math.sqrt(along), along};
    }

    /**
     * Half the rotated box's vertical extent: how far the box reaches
     * below its center in its current orientation.
     */
    static double halfHeight(Quaterniond rot, Vector3d half) {
        // Each rotated unit axis contributes the absolute value of its y component times its half
        // extent. The sum is the box's reach in y, which is just half.y with no rotation.
        Vector3d ax = rot.transform(new Vector3d(1, 0, 0));
        Vector3d ay = rot.transform(new Vector3d(0, 1, 0));
        Vector3d az = rot.transform(new Vector3d(0, 0, 1));
        return Math.abs(ax.y) * half.x + Math.abs(ay.y) * half.y
            + Math.abs(az.y) * half.z;
    }

    /**
     * How many goo particles an impact of this peak speed-change flings
     * off the body: none below the squash threshold, escalating with the
     * hit so a heavy slam bursts and a tap barely dribbles. Size adds a
     * few - a bigger blob holds more to throw.
     */
    static int gooParticles(double peakDelta, double width) {
        // NaN also returns 0. For example, peakDelta 4 and width 0.5 give 2 + 2 + 2 = 6. The total
        // is capped at 12 and truncated by the cast.
        if (!(peakDelta > MIN_IMPACT)) return 0;
        return (int) Math.min(12.0,
            2.0 + (peakDelta - MIN_IMPACT) * 0.8 + width * 4.0);
    }
}
