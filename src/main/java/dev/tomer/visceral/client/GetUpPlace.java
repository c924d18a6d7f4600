/*
 * Stateless decision helpers for getting up after a knockdown. They decide whether the ragdoll rig
 * drives the rise, whether the rise keeps waiting for the mob to reach its body, when the rise is
 * due, and when a crawl or flight counts as over. settleSpeed measures how fast the body still
 * moves. Callers pass in the times, positions and flags on every call.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.physics.RigidBody;

import java.util.List;

/**
 * Where and when a knocked-down body gets up: whether it rises as a rig,
 * how long it waits for its mob, and when its crawl or flight is over.
 */
final class GetUpPlace {
    private GetUpPlace() {}

    /** How close the mob must be to the body for the rise to stop waiting. */
    static final double NEAR = 0.30;
    /** Longest the rise waits for the mob, in seconds. */
    static final double MAX_WAIT = 1.0;

    /** Whether a rise is driven by the ragdoll rig. */
    static boolean risesAsRig(boolean ragdollMode, int bones, boolean oneBody, boolean twoLegged, boolean otherModDraws) {
        // All five conditions must hold. A single body, a body that is not two-legged, fewer than
        // two bones, or another mod drawing it each rule out the rig.
        return ragdollMode && bones >= 2 && !oneBody && twoLegged && !otherModDraws;
    }

    /** Whether the rise should still wait for the mob to come near the body. */
    static boolean waitForMob(double mobX, double mobZ, double bodyX, double bodyZ, double now, double waitingSince) {
        return waitForMob(mobX, mobZ, bodyX, bodyZ, now, waitingSince, NEAR);
    }
    static boolean waitForMob(double mobX, double mobZ, double bodyX, double bodyZ, double now, double waitingSince, double near) {
        double dx = mobX - bodyX, dz = mobZ - bodyZ;
        // Distance is horizontal only. The rise waits while the mob is farther than near and less
        // than MAX_WAIT has passed: at 0.4 blocks with near 0.3, 0.16 > 0.09, so it waits until a
        // full second is up.
        return dx * dx + dz * dz > near * near && now - waitingSince < MAX_WAIT;
    }

    /** The near distance for a mob of this width. */
    static double near(double width) {
        // The 0.05 margin lets the wait end slightly farther out than closeEnough alone would.
        return Knockdowns.closeEnough(width) + 0.05;
    }

    /** When the rise begins: as planned once begun, never while waiting,
     *  otherwise at the knockdown's end, plus grace if not yet settled. */
    static double getUpAt(boolean riseBegun, double riseAt, boolean waiting, boolean settled, double knockdownEnd, double grace) {
        if (riseBegun) return riseAt;
        // Positive infinity is a time no clock reaches, so a waiting rise is never due.
        if (waiting) return Double.POSITIVE_INFINITY;
        return settled ? knockdownEnd : knockdownEnd + grace;
    }

    /** How long a body must stay calm for its flight to be over. */
    static final double CRAWL_CALM = 0.35;

    /** How long a flight may last before it is over anyway. */
    static final double CRAWL_FLIGHT_MAX = 5.0;

    /** @return whether the flight should end: never while held; otherwise once
     *       calm long enough, asleep, or flying too long. */
    static boolean crawlFlightOver(boolean held, double calmFor, boolean asleep, double flying) {
        return !held && (calmFor > CRAWL_CALM || asleep || flying > CRAWL_FLIGHT_MAX);
    }

    static final double IN_HAND = 0.25;

    /** The fastest speed among enabled bodies of at least a tenth of the
     *  heaviest one's mass, so light pieces don't keep the body unsettled. */
    static double settleSpeed(List<RigidBody> bodies) {
        double heaviest = 0;
        for (RigidBody b : bodies) if (!b.disabled) heaviest = Math.max(heaviest, b.mass);
        double fastest = 0;
        // Parts lighter than a tenth of the heaviest are ignored: with masses 10 and 0.5, only
        // bodies of mass 1 or more count. If every body is disabled, the result is 0.
        for (RigidBody b : bodies) if (!b.disabled && b.mass >= heaviest * 0.1) fastest = Math.max(fastest, b.vel.length());
        return fastest;
    }
}
