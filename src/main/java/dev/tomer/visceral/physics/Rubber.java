/*
 * Holds the tuning and helpers that make a ragdoll bounce like rubber. apply swaps each body's
 * restitution and friction for rubber values and returns the old values, which restore later
 * writes back. bounceWhole uses a mass-weighted velocity from before the contact to rebound the
 * ragdoll as one piece off its hardest hit. keepEnergy then compares the total energy() with an
 * earlier reading and scales down all velocities if energy was gained.
 */
package dev.tomer.visceral.physics;

import org.joml.Vector3d;

/**
 * Makes a ragdoll behave like a bouncy rubber animal. This file is all the tuning for it.
 */
public final class Rubber {
    public static final double RESTITUTION = 0.93;
    public static final double FRICTION = 0.12;
    public static final double LINEAR_DAMPING = 0.04;
    public static final double ANGULAR_DAMPING = 0.12;
    public static final double ROLLING_DAMPING = 0.3;
    public static final double JOINT_DAMPING = 0.35;

    /**
     * Stiffness of the rope: the lower, the softer it gives.
     */
    public static final double ROPE_BOB = 3.4;
    static final double SETTLES_UNDER = 1.2;
    private Rubber() {
    }

    /**
     * Apply rubber materials. Returns the saved per-body values so they can be restored.
     */
    public static double[] apply(Ragdoll r) {
        // The layout is [restitution, friction] for each body, at indices 2i and 2i+1.
        double[] saved = new double[r.bodies.size() * 2];
        for (int i = 0; i < r.bodies.size(); i++) {
            RigidBody b = r.bodies.get(i);
            saved[i * 2] = b.restitution;
            saved[i * 2 + 1] = b.friction;
            b.restitution = RESTITUTION;
            b.friction = FRICTION;
        }
        r.wake();
        return saved;
    }

    public static void restore(Ragdoll r, double[] saved) {
        // Stops at whichever runs out first. If the array is shorter than the body list, the
        // remaining bodies keep their rubber values.
        for (int i = 0; i < r.bodies.size() && i * 2 + 1 < saved.length; i++) {
            RigidBody b = r.bodies.get(i);
            b.restitution = saved[i * 2];
            b.friction = saved[i * 2 + 1];
        }
    }

    /**
     * Rope compliance for a body of the given mass (at least 1): the inverse of mass times {@link #ROPE_BOB} squared.
     */
    public static double ropeCompliance(double mass) {
        // Masses below 1 are treated as 1. For example, mass 4 gives 1 / (4 × 11.56) ≈ 0.0216.
        return 1.0 / (Math.max(1, mass) * ROPE_BOB * ROPE_BOB);
    }

    /**
     * The mass-weighted mean velocity of the enabled bodies.
     */
    public static Vector3d meanVelocity(Ragdoll r) {
        Vector3d sum = new Vector3d();
        double mass = 0;
        for (RigidBody b : r.bodies) {
            if (!b.disabled) {
                sum.fma(b.mass, b.vel);
                mass += b.mass;
            }
        }
        // If no enabled body has mass, the zero sum is returned instead of dividing by zero.
        return mass > 0 ? sum.div(mass) : sum;
    }

    /**
     * Bounces the ragdoll as a whole off its hardest contact: if it came in faster than {@link #SETTLES_UNDER} along
     * that contact's normal, every enabled body gets the velocity still missing for a {@link #RESTITUTION} rebound.
     */
    public static void bounceWhole(Ragdoll r, Vector3d before) {
        RigidBody hardest = null;
        for (RigidBody b : r.bodies) {
            // On a tie for maxImpact, the first body found is kept.
            if (!b.disabled && (hardest == null || b.maxImpact > hardest.maxImpact)) {
                hardest = b;
            }
        }
        if (hardest == null || hardest.maxImpact <= 0) {
            return;
        }
        Vector3d n = hardest.impactNormal;
        double in = before.dot(n);
        // `in` is the old velocity along the contact normal and is negative when moving into the
        // surface. Only approaches faster than SETTLES_UNDER rebound.
        if (in > -SETTLES_UNDER) {
            return; // too slow to bounce
        }
        // This is the target outward speed minus the outward speed the ragdoll already has now.
        // For example, `before` = (0, -5, 0) with an upward normal targets 4.65; if the mean is
        // already 1.0 upward, every body gains 3.65.
        double missing = -RESTITUTION * in - meanVelocity(r).dot(n);
        // A ragdoll that is already leaving faster than the target is left alone.
        if (missing > 0) {
            for (RigidBody b : r.bodies) {
                if (!b.disabled) {
                    b.vel.fma(missing, n);
                }
            }
        }
    }

    /**
     * Kinetic energy of the enabled bodies: linear plus rotational.
     */
    static double motionEnergy(Ragdoll r) {
        double e = 0;
        Vector3d scratch = new Vector3d();
        for (RigidBody b : r.bodies) {
            if (!b.disabled) {
                e += 0.5 * b.mass * b.vel.lengthSquared() + b.spinEnergy(b.angVel, scratch);
            }
        }
        return e;
    }

    /**
     * Total mechanical energy under gravity: motion plus mass·g·height.
     */
    public static double energy(Ragdoll r, double gravity) {
        double e = motionEnergy(r);
        for (RigidBody b : r.bodies) {
            if (!b.disabled) {
                // Height is measured from y = 0. Only the difference from an earlier reading
                // matters here, so the zero point does not.
                e += b.mass * gravity * b.pos.y;
            }
        }
        return e;
    }

    /**
     * If the ragdoll now has more energy than {@code before}, scale every velocity down so the excess is removed from
     * its motion.
     */
    public static void keepEnergy(Ragdoll r, double before, double gravity) {
        double over = energy(r, gravity) - before;
        if (over <= 0) {
            return;
        }
        double moving = motionEnergy(r);
        // With no motion there is nothing to scale, so any excess stays.
        if (moving <= 1e-9) {
            return;
        }
        // Kinetic energy scales with k², so this leaves (moving - over) of it.
        double k = Math.sqrt(Math.max(0, moving - over) / moving);
        for (RigidBody b : r.bodies) {
            if (!b.disabled) {
                b.vel.mul(k);
                b.angVel.mul(k);
            }
        }
    }
}
