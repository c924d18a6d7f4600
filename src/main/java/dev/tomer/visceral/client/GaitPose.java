/*
 * Builds one frame's torso pose from a gait, the lost legs, leg geometry, the walk phase and the
 * time. of clamps the strength and picks a builder. The drag gaits choose a pitch so one end sits
 * near the floor, lower the body without ever raising it, keep the standing hip fixed through
 * aboutPivot, and swing only the standing pair of legs. heightOf and floorLift carry body-space
 * points through a pose, so a caller can measure how far the pose sinks below the floor.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.combat.BodyPlan;
import dev.tomer.visceral.combat.Gait;

import java.util.Set;

/** A torso pose from a gait and the time: body pitch and roll, the shift toward the floor, and
    the pitch of each leg. The dragging gaits tip the torso and walk only the legs that remain;
    HOP tilts to the good side. Pure, so a pose can be tested apart from how it is drawn. */
public final class GaitPose {

    private GaitPose() {}

    /** Hip heights and positions of the legs in the model's own space. */
    public record Legs(double frontHip, double hindHip, double frontZ, double hindZ,
                       /** Half the width of the body's stance. */
                       double halfWidth) {
        /** Front-to-hind distance between the hips, never below 0.05. */
        double span() { return Math.max(0.05, hindZ - frontZ); }
    }

    /** One frame's pose of the torso. */
    public record Pose(
            /** Torso pitch. */
            double pitch,
            /** Torso roll about the body's forward axis. */
            double roll,
            /** Torso shift up and forward. */
            double ty, double tz,
            /** Whether the pose sets the legs. */
            boolean holdsLegs,
            /** The pitch of each leg, by corner ordinal. */
            double[] legPitch,
            /** Roll of the legs. */
            double legRoll,
            /** Belly pose only: how far the flapping beat goes. */
            double wingFlap) {

        /**
         * holdsLegs is false, so a caller leaves the legs alone. Every use shares the same
         * four-zero array.
         */
        static final Pose NONE = new Pose(0, 0, 0, 0, false, new double[4], 0, 0);
    }

    /** Height above the floor the low end of the body settles at. */
    static final double GROUND = 0.03;
    /** The steepest a body tips while dragging. */
    static final double MAX_PITCH = Math.toRadians(40);
    /** Share of the hip height the dragged front end is held at. */
    static final double CROUCH = 0.75;
    /** Share of the hip height the shoulders stand at when the hind end drags. */
    static final double REACH = 0.92;
    /** The belly pose: every leg splayed out to the side. */
    static final double FLAT = Math.toRadians(80);
    /** How high a hop lifts, as a share of the hind hip height. */
    static final double HOP = 0.25;
    /** The sideways lean when one hind leg is gone. */
    static final double LEAN = 0.15;

    /** @param amount how strongly the gait shows, clamped to 0..1
        @param phase the walk cycle, so the remaining legs move too */
    public static Pose of(Gait gait, Set<BodyPlan.Corner> lost, Legs legs, double phase, double amount, double time) {
        // Amount -0.5 becomes 0 and 2 becomes 1. In the drag and hop gaits s only scales the leg
        // swing or bounce, not the tip or lean.
        double s = Math.max(0, Math.min(1, amount));
        return switch (gait) {
            // LIMP, and any gait without a case, gives no torso pose.
            case LIMP -> Pose.NONE;
            case DRAG_FRONT -> dragFront(legs, phase, s);
            case DRAG_HIND -> dragHind(legs, phase, s);
            case BELLY -> belly(legs, phase, s, time);
            case HOP -> hop(lost, legs, phase, s);
            default -> Pose.NONE;
        };
    }

    /** Diagonal pairs swing together, the other pair half a cycle later. */
    private static double stepOffset(BodyPlan.Corner c) {
        // RIGHT_HIND and LEFT_FRONT have phase 0, and the other two are half a cycle later.
        return (c == BodyPlan.Corner.RIGHT_HIND || c == BodyPlan.Corner.LEFT_FRONT) ? 0 : Math.PI;
    }

    /** The front end drags: the torso tips down onto the hind legs, which keep walking. */
    private static Pose dragFront(Legs legs, double phase, double s) {
        // up is how much higher the front hip sits than the hind hip.
        double hip = legs.hindHip();     // the support the pose is about
        double up = legs.frontHip() - hip;
        double span = legs.span();
        // pitch so the front end sits about CROUCH of the hip height above the floor
        double x = (hip * CROUCH - GROUND) / span;
        double a = -Math.min(MAX_PITCH, Math.asin(clamp01(x)));
        // lower the body so the front end rests on the floor, never lift it
        double dy = Math.min(0, GROUND - hip - up * Math.cos(a) - span * Math.sin(a));
        // The hind hip stays where it stood, moved down by dy.
        double[] t = aboutPivot(a, hip, legs.hindZ(), dy);
        // acos of the lowered hip height over the standing height: (0.6 − 0.15)/0.6 = 0.75 gives
        // 0.723 rad of splay for a leg of hip length to reach the lower floor.
        double reach = Math.acos(clamp01((hip + dy) / Math.max(0.001, hip)));
        double[] legPitch = new double[4];
        // Only the hind entries are set, so the front legs keep pitch 0.
        for (BodyPlan.Corner c : new BodyPlan.Corner[]{BodyPlan.Corner.LEFT_HIND, BodyPlan.Corner.RIGHT_HIND}) {
            legPitch[c.ordinal()] = reach + a + 0.35 * s * Math.sin(phase + stepOffset(c));
        }
        return new Pose(a, 0, t[0], t[1], true, legPitch, 0, 0);
    }

    /** The mirror: the hind end drags, the hips fall and the shoulders stay up. */
    private static Pose dragHind(Legs legs, double phase, double s) {
        // Here the pivot is the front hip, and down is how much higher the hind hip sits.
        double hip = legs.frontHip();
        double down = legs.hindHip() - hip;
        double span = legs.span();
        // the shoulders settle toward standing level, a margin above the floor
        double stand = hip * REACH;
        // With both hips at 0.6 and a span of 1: stand = 0.552, (0.552 − 0.03)/1 = 0.522, and asin
        // gives 0.549 rad (about 31.5°), tail down.
        double a = Math.min(MAX_PITCH, Math.asin(clamp01((stand - GROUND + down) / span)));
        // Same numbers: dy = 0.03 − 0.6 + 0.522 = −0.048, and it is never positive.
        double dy = Math.min(0, GROUND - hip - down * Math.cos(a) + span * Math.sin(a));
        double[] t = aboutPivot(a, hip, legs.frontZ(), dy);
        double reach = Math.acos(clamp01((hip + dy) / Math.max(0.001, hip)));
        double[] legPitch = new double[4];
        for (BodyPlan.Corner c : new BodyPlan.Corner[]{BodyPlan.Corner.LEFT_FRONT, BodyPlan.Corner.RIGHT_FRONT}) {
            // the front legs reach the other way from the hind legs in dragFront
            legPitch[c.ordinal()] = -reach + a + 0.45 * s * Math.sin(phase + stepOffset(c));
        }
        return new Pose(a, 0, t[0], t[1], true, legPitch, 0, 0);
    }

    /** Every leg splayed and paddling, the body low on the floor and rolling. */
    private static Pose belly(Legs legs, double phase, double s, double time) {
        // The pitch that levels the line between the hips; a higher front hip pitches the body
        // negative.
        double a = Math.atan2(-(legs.frontHip() - legs.hindHip()), legs.span());
        // the height the legs rest at, to drop the torso by
        double hipY = legs.frontHip() * Math.cos(a) - legs.frontZ() * Math.sin(a);
        // effort runs from 0.25 to 1, so even at amount 0 the body still rocks and the legs still
        // paddle.
        double effort = 0.25 + 0.75 * s;
        double roll = 0.04 * effort * Math.sin(time * 2.2);   // rocking from side to side
        // This drops the pitched front hip to GROUND.
        double ty = GROUND - hipY;
        double[] legPitch = new double[4];
        for (BodyPlan.Corner c : BodyPlan.Corner.values()) {
            // splayed to the side, each leg paddling on its own
            double paddle = 0.3 * effort * Math.sin(time * 3.0 + phase + stepOffset(c));
            // Front legs splay at −FLAT and hind legs at +FLAT, both on top of the body pitch.
            legPitch[c.ordinal()] = (c.front() ? -FLAT : FLAT) + a + paddle;
        }
        // wingFlap still has the s factor, so it is 0 at amount 0 even though effort is 0.25.
        return new Pose(a, roll, ty, 0, true, legPitch, 0, effort * 0.7 * Math.abs(Math.sin(time * 9.0)) * s);
    }

    /** One hind leg gone: the body tilts toward the kept leg and hops on it. */
    private static Pose hop(Set<BodyPlan.Corner> lost, Legs legs, double phase, double s) {
        // Only LEFT_HIND is checked: if it is not lost, the right hind counts as gone, even when
        // neither hind leg is in lost.
        boolean leftGone = lost.contains(BodyPlan.Corner.LEFT_HIND);
        double keptX = leftGone ? legs.halfWidth() : -legs.halfWidth();
        // lean toward the side of the kept leg
        double roll = keptX > 0 ? -LEAN : LEAN;
        // Lift to clear the tilt plus a bounce. With a half-width of 0.3, a hind hip of 0.6, s = 1
        // and phase π/2: 0.3·sin 0.15 ≈ 0.045, plus 0.25·0.6 = 0.15, gives about 0.195.
        double ty = Math.abs(keptX) * Math.sin(LEAN) + HOP * legs.hindHip() * Math.abs(Math.sin(phase)) * s;
        double[] legPitch = new double[4];
        BodyPlan.Corner kept = leftGone ? BodyPlan.Corner.RIGHT_HIND : BodyPlan.Corner.LEFT_HIND;
        // Only the kept leg moves. legRoll is −roll, so the legs turn back against the body's
        // lean.
        legPitch[kept.ordinal()] = 0.3 * s * Math.abs(Math.sin(phase));
        return new Pose(0, roll, ty, 0, true, legPitch, -roll, 0);
    }

    /** Pitches the body about the origin and returns the (y, z) shift that puts the point at
        (height, z) back where it was, lowered by dy. */
    private static double[] aboutPivot(double pitch, double height, double z, double dy) {
        // A rotation about the lateral axis, the same as the pitch step in heightOf.
        double c = Math.cos(pitch), sn = Math.sin(pitch);
        double ry = height * c - z * sn;
        double rz = height * sn + z * c;
        // At zero pitch the shift is just (dy, 0).
        return new double[] { height + dy - ry, z - rz };
    }

    /** The height of a body-space point carried through the pose. */
    public static double heightOf(Pose pose, double x, double y, double z) {
        // roll about the forward axis first
        double qy = x * Math.sin(pose.roll()) + y * Math.cos(pose.roll());
        // then pitch about the lateral axis
        return qy * Math.cos(pose.pitch()) - z * Math.sin(pose.pitch()) + pose.ty();
    }

    /** How far the lowest of the given points sits below the floor in this pose; 0 when none is
        below it or there are no points. */
    public static double floorLift(Pose pose, Iterable<double[]> points) {
        // Each point is {x, y, z}, and MAX_VALUE marks that no point has been seen yet.
        double low = Double.MAX_VALUE;
        for (double[] p : points) low = Math.min(low, heightOf(pose, p[0], p[1], p[2]));
        // A lowest height of −0.04 gives 0.04, and points all on or above the floor give 0.
        return low == Double.MAX_VALUE ? 0 : Math.max(0, -low);
    }

    /**
     * Keeps asin and acos inputs inside their domain.
     */
    private static double clamp01(double v) { return Math.max(0, Math.min(1, v)); }
}
