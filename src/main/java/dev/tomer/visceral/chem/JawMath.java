/*
 * Models a biting head as two hinged jaw halves: it places a wedge-shaped jaw from an eye
 * position, yaw, pitch and model scale, and drives its gape, lunge and turn from a tick count
 * through one curve per Mode. A jaw can test points on its own or swept along a travel. It can
 * also be split into oriented boxes that are checked against other boxes with a separating-axis
 * test, which fitting, catching, resting and contact searches all run through. A caller first
 * takes the angle and lunge for the current tick, then passes them to place, then runs the contact
 * or box methods on the resulting Jaw. No state is kept between calls, and the only thing written
 * outside the method is the MovingBox array given to moveBoxes.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.physics.MovingBox;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.joml.Vector3d;

public final class JawMath {

    // ---------- The jaw's proportions ------------------------------

    /** One texture pixel - the block-texture unit the mouth geometry hangs on. */
    public static final double PX = 0.9375 / 16.0;

    /** Half the head's width, and how far the hinge sits behind the neck, in pixels. */
    public static final double HALF_PX = 4.0;

    /** How far the neck sits below the eyes, in pixels. */
    public static final double EYE_PX = 3.65;

    /** How far the hinge sits above the neck, in pixels. */
    public static final double SPLIT_PX = 3.0;

    /** The jaw's length from the hinge, in pixels. */
    public static final double DEPTH_PX = 8.0;

    /** Half the mouth's width, in pixels. */
    public static final double MOUTH_HALF_PX = 3.0;

    // ---------- Body Lunge Knobs -----------------------------------------

    /** How far a full lunge carries the head, in pixels. */
    public static final double LUNGE_PX = 4.0;

    /** The most the head may stretch out, in pixels. */
    public static final double STRETCH_PX = 9.0;

    /** The most lunge a jaw may take. */
    public static final double MOST_LUNGE = 3.25;

    /** The body's lunge per unit of scale, in blocks. */
    public static final double BODY_LUNGE = 0.2;

    /** How much of {@link #BODY_LUNGE} is kept off the ground. */
    public static final double AIR_LUNGE_SHARE = 0.35;

    // ---------- Gape Physics Knobs ------------------------------------------------

    public static final double TAP_DEG = 70.0;
    /**
     * Ticks a TAP spends opening. It is also the length of the eased lunge, turn and body-lunge
     * ramps for TAP and for an aimed HOLD.
     */
    public static final int TAP_OPEN_TICKS = 3;
    /**
     * Peak gape of a HOLD, which holdAngle reaches after HOLD_OPEN_TICKS; at tick 7 that is
     * ease(0.5) = 0.5 of it, 47.5 degrees.
     */
    public static final double HOLD_DEG = 95.0;
    public static final int HOLD_OPEN_TICKS = 14;
    /**
     * Shutting time for every mode except CLOSE, which uses SNAP_TICKS instead.
     */
    public static final int CLOSE_TICKS = 2;

    public static final int LUNGE_BACK_TICKS = 6;
    /**
     * Depth of the sine overshoot in tearBack, which can pull the lunge below zero mid-retreat.
     */
    public static final double TEAR_BACK = 0.45;

    /**
     * solidsHeldOpen keeps CLOSE's solids open through this plus SETTLE_TICKS, from tick 0 to tick
     * 13.
     */
    public static final int SNAP_TICKS = 4;
    public static final int SETTLE_TICKS = 10;
    /**
     * Added to tapBiteTicks, so TAP's solids stay held open from tick 3 to tick 14.
     */
    public static final int SNAP_WAIT_TICKS = 10;
    public static final int COOLDOWN_TICKS = 4;
    public static final int MOST_HOLD_TICKS = 100;
    public static final int LOST_HOLD_TICKS = 20 * 300;

    public static final int HOLD_AFTER_TICKS = 6;
    /**
     * bitePoint sits 0.7 of the radius ahead of the hinge and 0.1 of it up.
     */
    public static final double BITE_POINT = 0.7;
    public static final double BITE_UP = 0.10;

    /**
     * sweepSteps never samples more than MOST_STEPS or fewer than FEWEST_STEPS, whatever the
     * travel.
     */
    public static final int MOST_STEPS = 48;
    public static final int FEWEST_STEPS = 6;

    // ---------- Gape Mode Phase Math ----------------------------

    /** How many ticks the jaws take to shut. */
    public static int closeTicks(Mode mode) { return mode == Mode.CLOSE ? SNAP_TICKS : CLOSE_TICKS; }

    /** How many ticks a jaw spends wrenching back off over-reach. */
    public static int backTicks(Mode mode) { return mode == Mode.CLOSE ? SETTLE_TICKS : LUNGE_BACK_TICKS; }

    /** A solid's angle AND how wide it is open at this tick - welded solids clamp open. */
    public static double solidAngle(Mode mode, double t, double from, boolean bitten) {
        // While held open, TAP reports its full 70 degree gape whatever from is, and the other
        // modes keep from, floored at zero.
        if (solidsHeldOpen(mode, t, bitten)) {
            return mode == Mode.TAP ? Math.toRadians(TAP_DEG) : Math.max(0.0, from);
        }
        return angle(mode, t, from);
    }

    /** True if the current snap is welded to its target and must hold perfectly open. */
    public static boolean solidsHeldOpen(Mode mode, double t, boolean bitten) {
        // Once the bite has landed nothing is held open, so the solids follow the normal closing
        // curve.
        if (bitten) return false;
        return switch (mode) {
            case TAP -> t >= TAP_OPEN_TICKS && t < tapBiteTicks() + SNAP_WAIT_TICKS;
            case CLOSE -> t >= 0 && t < SNAP_TICKS + SETTLE_TICKS;
            default -> false;
        };
    }

    /**
     * Only static helpers and nested types live here, so it is never instantiated.
     */
    private JawMath() {}

    // ---------- A single jaw half ----------------------------------

    /** One jaw: a wedge hinged at [hinge], opening from [forward] towards [up] by [angle]. */
    public record Jaw(Vector3d hinge, Vector3d right, Vector3d up, Vector3d forward,
                      double angle, double radius, double halfWidth,
                      @Nullable Vector3d travel) {

        /**
         * Form for a jaw that does not sweep: with a null travel, contains tests a single wedge.
         */
        public Jaw(Vector3d hinge, Vector3d right, Vector3d up, Vector3d forward,
                   double angle, double radius, double halfWidth) {
            this(hinge, right, up, forward, angle, radius, halfWidth, null);
        }

        /** True if the point is in the jaw, or anywhere along its travel if it has one. */
        public boolean contains(double x, double y, double z) {
            // Projects the offset from the hinge onto the jaw's axes; these are distances because
            // place builds the axes at unit length.
            double dx = x - hinge.x, dy = y - hinge.y, dz = z - hinge.z;
            double side = dx * right.x + dy * right.y + dz * right.z;
            // With a travel the side offset changes per sample, so the width test is left to
            // sweepContains.
            if (Math.abs(side) > halfWidth && travel == null) return false;

            double h = dx * up.x + dy * up.y + dz * up.z;
            double f = dx * forward.x + dy * forward.y + dz * forward.z;

            if (travel != null) {
                // Bounding-sphere reject: sample hinges lie at most one travel length back, and a
                // wedge point is within sqrt(8² + 3²) ≈ 8.5 px of its hinge, which is under 1.3 ×
                // 8 = 10.4 px.
                double reach = radius * 1.3 + travel.length();
                if (dx * dx + dy * dy + dz * dz > reach * reach) return false;

                // The travel in the jaw frame, so each sample shifts the point instead of
                // rebuilding the jaw.
                double th = travel.x * up.x + travel.y * up.y + travel.z * up.z;
                double tf = travel.x * forward.x + travel.y * forward.y + travel.z * forward.z;
                double ts = travel.x * right.x + travel.y * right.y + travel.z * right.z;
                return sweepContains(side, h, f, ts, th, tf, angle, radius, halfWidth,
                        sweepSteps(travel.length(), radius));
            }
            return inWedge(h, f, angle, radius);
        }

        /** True if this jaw sweeps along a travel. */
        public boolean swept() { return travel != null; }

        /** This jaw sweeping over [travel], ending where it stands now. */
        public Jaw swept(Vector3d travel) {
            // The travel is copied, while the hinge and the axes stay shared with this jaw.
            return new Jaw(hinge, right, up, forward, angle, radius, halfWidth, new Vector3d(travel));
        }

        /** This jaw's own start: the hinge back along its travel. */
        public Jaw start() {
            Vector3d at = travel == null ? new Vector3d(hinge) : new Vector3d(hinge).sub(travel);
            return new Jaw(at, right, up, forward, angle, radius, halfWidth, null);
        }

        public boolean contains(Vector3d p) { return contains(p.x, p.y, p.z); }

        public double volume() {
            // Sector area times the full width; for example, a 90 degree gape at radius 8u gives
            // 0.5 × π/2 × 64u² × 6u ≈ 302u³.
            if (travel == null) return wedgeArea(angle, radius) * 2.0 * halfWidth;

            // A swept jaw adds a slab: travel length times the wedge height (radius × sin of the
            // angle, capped at 90 degrees) times the width.
            double open = wedgeArea(angle, radius) * 2.0 * halfWidth;
            return open + travel.length() * radius * Math.sin(Math.min(Math.PI / 2.0, Math.max(0.0, angle))) * 2.0 * halfWidth;
        }

        public Vector3d centroid() {
            // The centroid is taken as (forward, up) in the wedge plane and ignores the travel, so
            // a swept jaw reports where it stands now.
            double[] c = wedgeCentroid(angle, radius);
            return new Vector3d(hinge).fma(c[0], forward).fma(c[1], up);
        }

        /** The normal of the plane halfway between the lips. */
        public Vector3d cutNormal() {
            double half = angle / 2.0;
            // The unit bisector of the gape; crossing right with it gives the normal of the plane
            // through the hinge axis and that bisector.
            Vector3d mid = new Vector3d(forward).mul(Math.cos(half)).fma(Math.sin(half), up);
            return new Vector3d(right).cross(mid).normalize();
        }

        /** The point the jaw bites at. */
        public Vector3d bitePoint() {
            return new Vector3d(hinge)
                    .fma(BITE_POINT * radius, forward)
                    .fma(BITE_UP * radius, up);
        }

        /** The lower lip's front tip. */
        public Vector3d lowerFront() {
            return new Vector3d(hinge).fma(radius, forward);
        }

        /** The matching point on the upper lip, lifted up the swept angle from [lowerFront]. */
        public Vector3d upperFront() {
            return new Vector3d(hinge)
                    .fma(radius * Math.cos(angle), forward)
                    .fma(radius * Math.sin(angle), up);
        }

        /** A copy of this jaw with the hinge displaced, keeping angle, radius, orientation. */
        public Jaw moved(double x, double y, double z) {
            // Only the hinge is new; the axes and the travel are shared with this jaw.
            return new Jaw(new Vector3d(hinge).add(x, y, z), right, up, forward, angle, radius, halfWidth, travel);
        }
    }

    /** How many samples a sweep takes: one every 1.5 pixels of travel, clamped. */
    public static int sweepSteps(double travel, double radius) {
        // Recovers the pixel size, since place sets the radius to DEPTH_PX × u and DEPTH_PX equals
        // 2 × HALF_PX. The floor keeps a zero radius from causing a division by zero.
        double u = Math.max(1.0e-6, radius / (HALF_PX * 2.0));
        // One sample per 1.5 px of travel. Travel 12u at radius 8u gives 8 samples, while travel
        // 2u gives 2, which is raised to 6.
        int n = (int) Math.ceil(Math.max(0.0, travel) / (MOUTH_HALF_PX / 2.0 * u));
        return Math.max(FEWEST_STEPS, Math.min(MOST_STEPS, n));
    }

    /** Whether a point lies in ANY sample of the travelling wedge. */
    public static boolean sweepContains(double side, double h, double f,
                                        double ts, double th, double tf,
                                        double angle, double radius, double halfWidth, int steps) {
        // Samples run from i = 0, the start of the travel, to i = n, the jaw as it stands now, so
        // n + 1 wedges are tested.
        int n = Math.max(1, steps);
        for (int i = 0; i <= n; i++) {
            double c = (double) i / n;
            // back falls eased from 1 to 0. Adding travel × back to the point is the same as
            // moving the hinge back by that much.
            double back = 1.0 - ease(c);
            if (Math.abs(side + ts * back) > halfWidth) continue;

            // The gape shrinks with the square of progress: full at the start, 0.75 at c = 0.5 and
            // shut at the end.
            double a = Math.max(0.0, angle) * (1.0 - c * c);
            if (inWedge(h + th * back, f + tf * back, a, radius)) return true;
        }
        return false;
    }

    /** Whether [(h,f)] lies in the wedge. The upper lip sweeps the whole arc. */
    public static boolean inWedge(double h, double f, double angle, double radius) {
        // Points below the lower lip's plane or beyond the radius are out. With h ≥ 0, atan2 lies
        // in [0, π], so only the polar angle is left to check.
        if (h < 0.0 || h * h + f * f > radius * radius) return false;
        double a = Math.atan2(h, f);
        // The tolerance keeps points on the upper lip inside. With a 70 degree gape, h = f (45
        // degrees) is inside; a 95 degree gape also takes points slightly behind the hinge.
        return a <= angle + 1.0e-9;
    }

    /** Area of a wedge swept by [angle] out to [radius]. */
    public static double wedgeArea(double angle, double radius) {
        return 0.5 * Math.max(0.0, angle) * radius * radius;
    }

    /** Centroid of a wedge swept by [angle] out to [radius]. Returns [(f, h)] where wedge spans from 0 to [angle]. */
    public static double[] wedgeCentroid(double angle, double radius) {
        double half = Math.max(1.0e-6, angle / 2.0);
        // Sector centroid distance along the bisector; the floor turns a shut wedge into the limit
        // 2r/3 straight ahead instead of 0/0.
        double d = 2.0 * radius * Math.sin(half) / (3.0 * half);
        return new double[] {d * Math.cos(half), d * Math.sin(half)};
    }

    // ---------- Placing the jaw ------------------------------------

    /** The direction the player looks: from yaw/pitch. */
    public static Vector3d forward(double yawDeg, double pitchDeg) {
        double y = Math.toRadians(yawDeg), p = Math.toRadians(pitchDeg);
        // Yaw 0, pitch 0 looks along +Z and yaw 90 gives (-1, 0, 0). Positive pitch looks down,
        // with pitch 90 giving (0, -1, 0). The result is unit length.
        return new Vector3d(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }

    /** The camera's up: the way over the player's head. */
    public static Vector3d up(double yawDeg, double pitchDeg) {
        double y = Math.toRadians(yawDeg), p = Math.toRadians(pitchDeg);
        // Perpendicular to forward for any yaw and pitch, and world +Y at pitch 0; looking down
        // tilts it toward the horizontal look direction.
        return new Vector3d(-Math.sin(y) * Math.sin(p), Math.cos(p), Math.cos(y) * Math.sin(p));
    }

    /** Builds ONE jaw from an eye position, the player's rotations, and the model scale. */
    public static Jaw place(Vector3d eye, double yawDeg, double pitchDeg,
                            double scale, double angle, double lunge) {
        // Pixel size in blocks; the floor stops a zero or negative scale from shrinking the jaw to
        // a point.
        double u = PX * Math.max(1.0e-3, scale);
        Vector3d f = forward(yawDeg, pitchDeg);
        Vector3d up = up(yawDeg, pitchDeg);
        // For forward +Z and up +Y this gives -X, the same right that viewAxes builds.
        Vector3d right = new Vector3d(f).cross(up).normalize();

        // The neck drops straight down in world Y, so it does not swing with pitch.
        Vector3d neck = new Vector3d(eye).sub(0.0, EYE_PX * u, 0.0);

        // A negative lunge, such as tearBack's overshoot, is clamped to 0 here.
        double l = Math.max(0.0, Math.min(MOST_LUNGE, lunge));
        // The hinge sits 4 px behind the neck at lunge 0, level with it at lunge 1, and 9 px ahead
        // at the 3.25 cap (-4 + 4 × 3.25).
        Vector3d hinge = new Vector3d(neck)
                .fma( SPLIT_PX          * u, up)
                .fma((-HALF_PX + HALF_PX * l)  * u, f);
        return new Jaw(hinge, right, up, f,
                Math.max(0.0, angle), DEPTH_PX * u, MOUTH_HALF_PX * u);
    }

    /** How far the head moves forward for a lunge share. */
    public static Vector3d headTravel(Jaw jaw, double share) {
        // Uses the same shift per unit that place gives the hinge, so share 1 moves 4u, the hinge
        // offset between lunge 0 and lunge 1.
        double u = jaw.radius() / (HALF_PX * 2.0);
        return new Vector3d(jaw.forward()).mul(HALF_PX * u * Math.max(0.0, Math.min(MOST_LUNGE, share)));
    }

    // ---------- Holding and resting ----------------------------------

    /** The least gape a target can fit through. */
    public static final double FLOOR_ANGLE = Math.toRadians(25.0);

    public static final double JUMP_OUT = 0.20;

    /** The teeth's height, in pixels. */
    public static final double TOOTH_PX = 1.2;

    /** How high above the hinge a held target sits, as a share of the radius. */
    public static final double HOLD_UP = 0.30;

    /** The held target's gap in front of the jaw, in pixels. */
    public static final double HOLD_GAP_PX = 0.5;

    public static final double REST_BACK = 0.72;
    public static final double DRAW_TICKS = 50.0 / 3.0;
    public static final int LINGER_TICKS = 30;
    public static final double MOUTH_FIRM = 0.30;
    public static final double SAG_GAIN = 8.0;
    public static final double SAG_MOST_PX = 4.0;
    public static final double REST_UP_PX = 1.5;
    public static final double MOST_REST_UP_PX = 5.5;

    /** Whether a target's CURRENT extents may fit the mouth at all. */
    public static boolean fitsInMouth(Jaw jaw, double width, double height) {
        double u = jaw.radius() / (HALF_PX * 2.0);
        // A target needs at least a 25 degree gape, a width up to the head's 8 px and a height up
        // to the 8 px radius; the 1e-9 lets exact fits pass.
        return jaw.angle() >= FLOOR_ANGLE
                && width  <= HALF_PX * 2.0 * u + 1.0e-9
                && height <= jaw.radius()      + 1.0e-9;
    }

    /** Where a held target sits, just in front of the jaw. */
    public static Vector3d holdFront(Jaw jaw) {
        double u = jaw.radius() / (HALF_PX * 2.0);
        // At radius 8u the target sits 8.5u ahead of the hinge and 2.4u up, just past the lower
        // lip's tip.
        return new Vector3d(jaw.hinge())
                .fma(jaw.radius() + HOLD_GAP_PX * u, jaw.forward())
                .fma(HOLD_UP * jaw.radius(), jaw.up());
    }

    /** Maps a world direction into the viewer's frame (right/up/forward). */
    public static Vector3d toView(Vector3d d, double yaw, double pitch) {
        Vector3d[] f = viewAxes(yaw, pitch);
        // Dot products give the components because the three axes are orthonormal; fromView undoes
        // this.
        return new Vector3d(d.dot(f[0]), d.dot(f[1]), d.dot(f[2]));
    }

    /** Maps a viewer-frame direction back into world. */
    public static Vector3d fromView(Vector3d v, double yaw, double pitch) {
        Vector3d[] f = viewAxes(yaw, pitch);
        // mul changes the axis vectors in place, which leaves callers unaffected because viewAxes
        // builds new ones on every call.
        return f[0].mul(v.x).add(f[1].mul(v.y)).add(f[2].mul(v.z));
    }

    /** The viewer's axes {right, up, forward}, with no roll. */
    private static Vector3d[] viewAxes(double yaw, double pitch) {
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        Vector3d forward = new Vector3d(-Math.sin(y) * Math.cos(p),
                -Math.sin(p),
                Math.cos(y) * Math.cos(p));
        // Right stays horizontal, so there is no roll; at yaw 0 it is -X.
        Vector3d right = new Vector3d(-Math.cos(y), 0, -Math.sin(y));
        // right × forward is world +Y at pitch 0 and keeps the frame orthonormal.
        return new Vector3d[] {right, new Vector3d(right).cross(forward), forward};
    }

    /** How long the grab takes to draw a target in at this scale, in ticks. */
    public static int drawTicks(double scale) {
        // Grows with the square root of the scale and never falls below 1× that scale: scale 4
        // gives 33 ticks, while scale 0.5 or a non-finite scale gives 17.
        return (int) Math.round(DRAW_TICKS * Math.sqrt(Math.max(1.0, Double.isFinite(scale) ? scale : 1.0)));
    }

    /** How far the draw has gone, [0.0, 1.0], eased. */
    public static double drawShare(double t, double ticks) {
        return ease(t / Math.max(1.0e-6, ticks));
    }

    /** Advances the mouth sag one frame, springing towards [wantY] and clamped to [0, most]. */
    public static double sagLift(double lift, double wantY, double gotY, double dt, double most) {
        // A proportional step: lift 0, want 1, got 0.5 and dt 0.05 give 0.5 × 8 × 0.05 = 0.2. A
        // negative dt adds nothing.
        double l = lift + (wantY - gotY) * SAG_GAIN * Math.max(0.0, dt);
        return Math.max(0.0, Math.min(Math.max(0.0, most), l));
    }

    /** The rest mouth's forward reach, out front of the hinge. */
    public static double restForward(Jaw jaw) {
        double u = jaw.radius() / (HALF_PX * 2.0);
        // At radius 8u this is 2.24u + 0.5u = 2.74u ahead of the hinge.
        return jaw.radius() * 0.28 + 0.5 * u;
    }

    /** The rest MOUTH's centre, risen 1.5px above the lower jaw. */
    public static Vector3d mouthRest(Jaw jaw) {
        double u = jaw.radius() / (HALF_PX * 2.0);
        return new Vector3d(jaw.hinge())
                .fma(restForward(jaw), jaw.forward())
                .fma(REST_UP_PX * u,   jaw.up());
    }

    /** The rest MOUTH's centre, lifted and pushed forward until the box clears the rest mouth. */
    public static Vector3d restCentre(Jaw jaw, Vector3d[] axes, double[] half) {
        double up = 0;
        double[] world = new double[3];
        for (int k = 0; k < 3; k++) {
            // up is the box's half-extent along the jaw's up. world is the half-extent of the
            // world-aligned box around it, which only the fallback uses.
            up += Math.abs(axes[k].dot(jaw.up())) * half[k];
            world[0] += Math.abs(axes[k].x) * half[k];
            world[1] += Math.abs(axes[k].y) * half[k];
            world[2] += Math.abs(axes[k].z) * half[k];
        }

        double u = jaw.radius() / (HALF_PX * 2.0);
        Vector3d at = mouthRest(jaw);
        List<Solid> head = restSolids(jaw);

        double step = Math.max(1.0e-4, u * 0.5);
        // Climbs up to the box's half-height above the rest lift, plus 2.2 px, capped at 5.5 px;
        // half-height 3u gives 3.7u, so lifts from 0 to 3.5u are tried.
        double mostUp = Math.min(Math.max(0.0, up - REST_UP_PX * u) + 2.2 * u, MOST_REST_UP_PX * u);

        // Walk forward along the throat, at each step climbing until the box stands clear.
        Vector3d in = new Vector3d();
        // Every lift is tried before stepping forward, so the lowest clear spot at the shortest
        // reach wins.
        for (int out = 0; out <= 192; out++) {
            // The 1e-9 keeps the last lift from being lost to rounding in the repeated additions.
            for (double lift = 0; lift <= mostUp + 1.0e-9; lift += step) {
                in.set(at).fma(out * step, jaw.forward()).fma(lift, jaw.up());
                if (!meetsAny(head, in, axes, half)) return in;
            }
        }
        // If no spot on the grid is clear, the box is pushed straight forward instead, using the
        // enclosing world-aligned box.
        return clearOf(head, at, world, jaw.forward(), step, 192);
    }

    // ---------- Interactions & Contact Detection -------------------------------------------------

    /** One solid: an oriented box about its [center]. */
    public record Solid(Vector3d center, Vector3d right, Vector3d up, Vector3d forward,
                        double halfRight, double halfUp, double halfForward) {

        /** Whether a point sits inside the box. */
        public boolean contains(Vector3d p) {
            double dx = p.x - center.x, dy = p.y - center.y, dz = p.z - center.z;
            // Strict comparisons put points lying on a face outside the box.
            return Math.abs(dx * right.x + dy * right.y + dz * right.z) < halfRight
                    && Math.abs(dx * up.x + dy * up.y + dz * up.z) < halfUp
                    && Math.abs(dx * forward.x + dy * forward.y + dz * forward.z) < halfForward;
        }

        /** The box's eight world corners. */
        public Vector3d[] corners() {
            Vector3d[] out = new Vector3d[8];
            for (int i = 0; i < 8; i++) {
                // Bits 0, 1 and 2 of i pick the sign along right, up and forward; i = 5 is +right,
                // -up, +forward.
                out[i] = new Vector3d(center)
                        .fma((i & 1) == 0 ? -halfRight : halfRight, right)
                        .fma((i & 2) == 0 ? -halfUp : halfUp, up)
                        .fma((i & 4) == 0 ? -halfForward : halfForward, forward);
            }
            return out;
        }

        /** The far reach along a world direction, measured from the world origin. */
        public double reach(Vector3d way) {
            // The largest dot product of any point of the box with way.
            return center.dot(way)
                    + Math.abs(right.dot(way)) * halfRight
                    + Math.abs(up.dot(way)) * halfUp
                    + Math.abs(forward.dot(way)) * halfForward;
        }

        /** Whether this box overlaps another (SAT with up to 15 axes). */
        public boolean meets(Vector3d c, Vector3d[] axes, double[] half) {
            // Other box: centre c, three axes and three half-extents.
            Vector3d[] mine = {right, up, forward};
            double[] mh = {halfRight, halfUp, halfForward};
            Vector3d d = new Vector3d(c).sub(center);

            List<Vector3d> tries = new ArrayList<>(15);
            for (Vector3d a : mine) tries.add(a);
            for (Vector3d a : axes) tries.add(a);
            for (Vector3d a : mine) for (Vector3d b : axes) {
                Vector3d x = new Vector3d(a).cross(b);
                // Near-parallel pairs give a near-zero cross product and are skipped; the face
                // axes already cover their separations.
                if (x.lengthSquared() > 1.0e-12) tries.add(x.normalize());
            }
            for (Vector3d t : tries) {
                double ra = 0, rb = 0;
                for (int i = 0; i < 3; i++) {
                    ra += Math.abs(mine[i].dot(t)) * mh[i];
                    rb += Math.abs(axes[i].dot(t)) * half[i];
                }
                // Any axis where the centre gap exceeds the summed projected radii proves
                // separation. Exact touching counts as meeting.
                if (Math.abs(d.dot(t)) > ra + rb) return false;
            }
            return true;
        }
    }

    /** Both jaws as oriented boxes: four for the lower jaw, then four for the upper. */
    public static List<Solid> solids(Jaw jaw) {
        double u = jaw.radius() / (HALF_PX * 2.0);
        Vector3d r = jaw.right(), up = jaw.up(), f = jaw.forward();
        double a = Math.max(0.0, jaw.angle());

        // The upper jaw's frame, turned up by the gape angle.
        Vector3d f2 = new Vector3d(f).mul(Math.cos(a)).fma(Math.sin(a),  up);
        Vector3d up2 = new Vector3d(up).mul(Math.cos(a)).fma(-Math.sin(a), f);

        // The teeth reach 3.9 px from the centre line and are 1 px thick.
        double edge = 3.9, inner = edge - 1.0;

        double top = 5.0;
        List<Solid> out = new ArrayList<>(8);
        Vector3d h = jaw.hinge();

        // The lower jaw body is 8 px wide, runs from 3 px below the hinge up to it, and from 0 to
        // 8 px forward. The front tooth bar and two side rows stand TOOTH_PX above it.
        out.add(solid(h, r,  up, f,  -HALF_PX,  HALF_PX, -MOUTH_HALF_PX,   0.0,             0.0,  DEPTH_PX,       u));
        out.add(solid(h, r,  up, f,   -edge,    edge,     0.0,              TOOTH_PX,        6.9,  7.9,            u));
        out.add(solid(h, r,  up, f,    inner,   edge,     0.0,              TOOTH_PX,        1.0,  6.9,            u));
        out.add(solid(h, r,  up, f,   -edge,   -inner,    0.0,              TOOTH_PX,        1.0,  6.9,            u));

        // Upper jaw: head, front teeth, then side teeth
        out.add(solid(h, r, up2, f2, -HALF_PX,  HALF_PX,  0.0,             top,            0.0,  DEPTH_PX,       u));
        // Upper teeth hang below the upper plane. Their side rows start 2 px out rather than 1 px.
        out.add(solid(h, r, up2, f2,  -edge,    edge,    -TOOTH_PX,        0.0,            6.9,  7.9,            u));
        out.add(solid(h, r, up2, f2,   inner,   edge,    -TOOTH_PX,        0.0,            2.0,  6.9,            u));
        out.add(solid(h, r, up2, f2,  -edge,   -inner,   -TOOTH_PX,        0.0,            2.0,  6.9,            u));

        // The order is fixed, with indices 0–3 for the lower jaw and 4–7 for the upper;
        // restSolids, contactAngle and moveBoxes rely on it.
        return out;
    }

    /** The REST mouth's solids: the lower jaw as one block up to the teeth, then the upper jaw. */
    public static List<Solid> restSolids(Jaw jaw) {
        double u = jaw.radius() / (HALF_PX * 2.0);
        List<Solid> all = solids(jaw);
        List<Solid> out = new ArrayList<>(all.size() - 4 + 1);
        // One block spans 3 px below the hinge to tooth height, so the gaps between the lower
        // tooth rows count as solid too.
        out.add(solid(jaw.hinge(), jaw.right(), jaw.up(), jaw.forward(),
                -HALF_PX, HALF_PX, -MOUTH_HALF_PX, TOOTH_PX,
                0.0, DEPTH_PX, u));
        out.addAll(all.subList(4, all.size()));
        return out;
    }

    /** Angle granularity when searching for the contact frame. */
    static final double CONTACT_STEP = Math.toRadians(1.5);

    /** number of Solids belonging to LOWER jaw */
    public static final int LOWER_SOLIDS = 4;

    public static final int REACH_TICKS = 2;

    /** The widest angle, closing down from [from], at which the upper jaw meets any of the given boxes. */
    public static double contactAngle(Vector3d eye, double yawDeg, double pitchDeg, double scale,
                                      double from, List<Vector3d> centres,
                                      List<Vector3d[]> axes, List<double[]> halves) {
        // No targets, or no gape, gives 0.
        if (centres.isEmpty() || from <= 0) return 0.0;
        // Steps down 1.5 degrees at a time, rebuilding the jaw at lunge 0; from 90 degrees with
        // first contact near 60 degrees, it takes about 21 tries.
        for (double a = from; a > 0; a -= CONTACT_STEP) {
            List<Solid> all = JawMath.solids(JawMath.place(eye, yawDeg, pitchDeg, scale, a, 0));
            // Only the upper solids are tested, since they are the ones that swing with the angle.
            List<Solid> top = all.subList(LOWER_SOLIDS, all.size());
            // axes and halves are read at the same index as centres, so the three lists must line
            // up.
            for (int i = 0; i < centres.size(); i++) {
                if (JawMath.meetsAny(top, centres.get(i), axes.get(i), halves.get(i))) {
                    return Math.min(from, a);
                }
            }
        }
        return 0.0;
    }

    /** Write each [Solid] of [jaw] into the box riding that solid. */
    public static void moveBoxes(Jaw jaw, MovingBox[] into, double mostSpeed) {
        List<Solid> solids = solids(jaw);
        double u = jaw.radius() / (HALF_PX * 2.0);
        // A shorter array fills only its first boxes.
        for (int i = 0; i < into.length && i < solids.size(); i++) {
            Solid s = solids.get(i);
            MovingBox box = into[i];
            // The right axis is passed negated; the other axes pass unchanged.
            box.moveTo(s.center(), new Vector3d(s.right()).negate(), s.up(), s.forward(),
                    s.halfRight(), s.halfUp(), s.halfForward());

            box.mostSpeed     = mostSpeed;
            // Lower boxes get face 3 and catches; upper boxes get face 2 and do not catch.
            box.preferFace = i < LOWER_SOLIDS ? 3 : 2;
            box.catches = i < LOWER_SOLIDS;
            box.preferWithin = 2.4 * u;
            // Every box points at into[0], the box given the lower jaw body.
            box.head = into[0];
        }
    }

    /** The whole head as one box. */
    public static Solid headBox(Jaw jaw) {
        double u = jaw.radius() / (HALF_PX * 2.0);
        // Spans 3 px below the hinge to 5 px above it, in the jaw's unrotated frame, so it ignores
        // the gape.
        return solid(jaw.hinge(), jaw.right(), jaw.up(), jaw.forward(),
                -HALF_PX, HALF_PX, -MOUTH_HALF_PX,  5.0,
                0.0, DEPTH_PX, u);
    }

    /** The first spot along [way] from [c] clear of [solids], or the last one tried. */
    public static Vector3d clearOf(List<Solid> solids, Vector3d c,
                                   double[] half, Vector3d way, double step, int most) {
        Vector3d at = new Vector3d(c);
        // World-aligned axes, so half is read as a world half-extent.
        Vector3d[] axes = {new Vector3d(1, 0, 0), new Vector3d(0, 1, 0), new Vector3d(0, 0, 1)};
        // Stops after most steps even if the box is still overlapping, returning c + most × step
        // along way.
        for (int i = 0; i < most && meetsAny(solids, at, axes, half); i++) at.fma(step, way);
        return at;
    }

    /** ANY of [solids] meeting this box - the test every fit and catch runs through. */
    public static boolean meetsAny(List<Solid> solids, Vector3d c,
                                   Vector3d[] axes, double[] half) {
        for (Solid s : solids) if (s.meets(c, axes, half)) return true;
        return false;
    }

    /** Builds a box from its extents along right, up and forward, in pixels. */
    private static Solid solid(Vector3d o, Vector3d r, Vector3d up, Vector3d f,
                               double a0, double a1, double h0, double h1,
                               double f0, double f1, double u) {
        // Extents are in pixels and the centre is their midpoint scaled by u; -4..4, -3..0, 0..8
        // gives the centre (0, -1.5u, 4u) and halves (4u, 1.5u, 4u).
        Vector3d c = new Vector3d(o)
                .fma(((a0 + a1) * 0.5) * u, r)
                .fma(((h0 + h1) * 0.5) * u, up)
                .fma(((f0 + f1) * 0.5) * u, f);
        // The axes are copied, so a solid shares no vectors with its jaw.
        return new Solid(c, new Vector3d(r), new Vector3d(up), new Vector3d(f),
                (a1 - a0) * 0.5 * u, (h1 - h0) * 0.5 * u, (f1 - f0) * 0.5 * u);
    }

    /** The point at [share] along the path from [from] to [goal], going round the jaw's front when needed. */
    public static Vector3d entryPath(Jaw jaw, Vector3d from, Vector3d goal,
                                     double below, double reach, double share) {
        double[] a = local(jaw, from.x, from.y, from.z);
        double[] g = local(jaw, goal.x, goal.y, goal.z);
        double u = jaw.radius() / (HALF_PX * 2.0);
        // safe is the travel height, the goal's own or 1.7 px plus below, whichever is higher.
        // front clears the tip plus reach, or is the start's own reach if that is farther.
        double safe   = Math.max(g[1], 1.7 * u + Math.max(0.0, below));
        double front  = Math.max(a[2], jaw.radius() + Math.max(0.0, reach) + 0.5 * u);
        boolean over = a[1] >= safe - 1.0e-9;

        // A straight line is used if the goal is already out front, or if the start is high enough
        // and not past the tip. Otherwise the path goes out, up and across, back in over the goal,
        // then down.
        double[][] pts = ((g[2] >= front) || (over && a[2] <= jaw.radius()))
                ? new double[][] {a, g}
                : new double[][] {
                a,
                {a[0], a[1], front},
                {g[0], safe, front},
                {g[0], safe, g[2]},
                g
        };

        // Example at radius 8u, starting at the hinge with goal (0, u, 4u): legs of 8.5, 1.7, 4.5
        // and 0.7 (15.4u in total); share 0.5 lands 7.7u along the first leg.
        double total = 0;
        double[] len = new double[pts.length - 1];
        for (int i = 0; i < len.length; i++) {
            len[i] = Math.sqrt(sq(pts[i + 1][0] - pts[i][0]) + sq(pts[i + 1][1] - pts[i][1])
                    + sq(pts[i + 1][2] - pts[i][2]));
            total += len[i];
        }
        // Measured by arc length, so equal steps in share move at an even speed along the path.
        double s = Math.max(0.0, Math.min(1.0, share)) * total;
        double[] at = pts[pts.length - 1];
        for (int i = 0; i < len.length; i++) {
            // The last leg takes whatever remains, so rounding cannot run past the goal.
            if (s <= len[i] || i == len.length - 1) {
                // A zero-length leg yields its end point instead of dividing by zero.
                double k = len[i] < 1.0e-12 ? 1.0 : Math.min(1.0, s / len[i]);
                at = new double[] {
                        pts[i][0] + (pts[i + 1][0] - pts[i][0]) * k,
                        pts[i][1] + (pts[i + 1][1] - pts[i][1]) * k,
                        pts[i][2] + (pts[i + 1][2] - pts[i][2]) * k
                };
                break;
            }
            s -= len[i];
        }
        return new Vector3d(jaw.hinge()).fma(at[0], jaw.right()).fma(at[1], jaw.up()).fma(at[2], jaw.forward());
    }

    private static double sq(double x) { return x * x; }

    /** A world point in the jaw's own frame: (right, up, forward) offsets from the hinge. */
    public static double[] local(Jaw jaw, double x, double y, double z) {
        double dx = x - jaw.hinge().x, dy = y - jaw.hinge().y, dz = z - jaw.hinge().z;
        Vector3d r = jaw.right(), u = jaw.up(), f = jaw.forward();
        return new double[] {
                dx * r.x + dy * r.y + dz * r.z,
                dx * u.x + dy * u.y + dz * u.z,
                dx * f.x + dy * f.y + dz * f.z};
    }

    /** Whether something at [local], falling at [vy], lands on the lower jaw. */
    public static boolean lands(Jaw jaw, double[] local, double half, double vy) {
        double s = local[0], h = local[1], f = local[2];
        // Something rising with vy above 0.05, or lying outside the half-width, never lands.
        if (vy > 0.05 || Math.abs(s) > jaw.halfWidth()) return false;
        if (f < 0.0 || f > jaw.radius()) return false;
        double u = jaw.radius() / (HALF_PX * 2.0);
        // At scale 1, u ≈ 0.0586, so the top is 0.1; with vy = -0.3 the bottom is -(0.3 + 0.15) =
        // -0.45, reaching lower for faster falls.
        return h <= Math.max(TOOTH_PX * u, 0.1)
                && h >= -(Math.max(0.0, -vy) + Math.max(0.15, MOUTH_HALF_PX * u * 0.5));
    }

    /** A floor point clamped to stay inside the mouth. */
    public static double[] keepIn(Jaw jaw, double side, double forward, double half) {
        // An item wider than the mouth gets 0 and is pinned to the centre line.
        double s = Math.max(0.0, jaw.halfWidth() - half);
        double lo = Math.min(half, jaw.radius() / 2.0);
        // hi never drops below lo; at radius 8u and half u, forward stays between u and 2.74u.
        double hi = Math.max(lo, Math.min(jaw.radius() - half, restForward(jaw)));
        return new double[] {
                Math.max(-s, Math.min(s, side)),
                Math.max(lo, Math.min(hi, forward))
        };
    }

    /** A floor point (right/forward offsets from hinge) as a world point. */
    public static Vector3d floorPoint(Jaw jaw, double side, double forward) {
        return new Vector3d(jaw.hinge()).fma(side, jaw.right()).fma(forward, jaw.forward());
    }

    /** The body's lunge - the whole subject rides the head in. */
    public static double bodyLunge(double scale, boolean grounded) {
        // Scale 2 gives 0.4 blocks grounded and 0.14 in the air.
        return BODY_LUNGE * Math.max(0.001, scale) * (grounded ? 1.0 : AIR_LUNGE_SHARE);
    }

    /** The horizontal way the body lunges for a yaw. */
    public static Vector3d lungeWay(double yawDeg) {
        double y = Math.toRadians(yawDeg);
        // forward at pitch 0, so the body lunges level whatever the pitch.
        return new Vector3d(-Math.sin(y), 0, Math.cos(y));
    }

    /** Body lunge covered, [0.0, 1.0], for a strike not aimed at a target. */
    public static double bodyLungeShare(Mode mode, double t) { return bodyLungeShare(mode, t, false); }

    /** Body lunge covered, [0.0, 1.0]; [there] when the strike is aimed at a target. */
    public static double bodyLungeShare(Mode mode, double t, boolean there) {
        // TAP and an aimed HOLD ease in over 3 ticks, then stay at 1.
        if (mode == Mode.TAP || (there && mode == Mode.HOLD)) {
            return t <= 0 ? 0.0 : ease(t / TAP_OPEN_TICKS);
        }
        if (there && mode == Mode.CLOSE) return 1.0;
        // An unaimed CLOSE ramps over 2 ticks, reaching 0.5 at tick 1; every other mode gets 0.
        double closing = switch (mode) { case CLOSE -> t; default -> -1; };
        if (closing <= 0) return 0.0;
        return closing >= 2.0 ? 1.0 : ease(closing / 2.0);
    }

    /** Lunge still ahead of a body that started at [from] and travels along [way]. */
    public static double lungeLeft(Vector3d from, Vector3d now, Vector3d way, double length) {
        // The negated test also sends a NaN length to 0.
        if (!(length > 0)) return 0.0;
        double gone = (now.x - from.x) * way.x + (now.y - from.y) * way.y
                + (now.z - from.z) * way.z;
        // A length of 0.4 after moving 0.1 along way leaves 0.3. Moving backwards still leaves at
        // most 0.4.
        return Math.max(0.0, Math.min(length, length - gone));
    }

    /**
     * IDLE gets 0 from angle, lunge and turnShare, and is never moving.
     */
    public enum Mode { IDLE, TAP, HOLD, CLOSE }

    public static int tapBiteTicks() { return TAP_OPEN_TICKS + CLOSE_TICKS; }

    /**
     * Gape in radians at tick t. from is the gape a CLOSE shuts from; it also feeds solidAngle.
     */
    public static double angle(Mode mode, double t, double from) {
        double tap = Math.toRadians(TAP_DEG);
        return switch (mode) {
            case TAP -> {
                if (t < 0) yield 0.0;
                // Tick 4 gives 70 × 0.75 = 52.5 degrees; tick 5 on gives 0.
                if (t < TAP_OPEN_TICKS) yield tap * ease(t / TAP_OPEN_TICKS);
                double c = (t - TAP_OPEN_TICKS) / 2.0;
                yield c >= 1.0 ? 0.0 : tap * (1.0 - c * c);
            }
            case HOLD -> holdAngle(t);
            case CLOSE -> {
                // CLOSE holds from for 2 ticks, gives 0.75 of it at tick 3, and 0 from tick 4.
                double c = (t - 2.0) / 2.0;
                yield c >= 1.0 ? 0.0 : Math.max(0.0, from) * (1.0 - Math.max(0, c) * Math.max(0, c));
            }
            default -> 0.0;
        };
    }

    public static double holdAngle(double t) {
        return Math.toRadians(HOLD_DEG) * ease(Math.max(0.0, Math.min(1.0, t / HOLD_OPEN_TICKS)));
    }

    public static double lunge(Mode mode, double t) { return lunge(mode, t, false); }

    public static double lunge(Mode mode, double t, boolean there) {
        if (mode == Mode.TAP || (there && mode == Mode.HOLD)) {
            if (t < 0) return 0.0;
            if (t < TAP_OPEN_TICKS) return ease(t / TAP_OPEN_TICKS);
            if (mode == Mode.HOLD) return 1.0;
            double closing = t - TAP_OPEN_TICKS;
            // TAP holds full lunge for 2 ticks after opening, then tears back, ending at tick 11.
            return closing < 2 ? 1.0 : tearBack((closing - 2) / LUNGE_BACK_TICKS);
        }
        // An unaimed HOLD and IDLE get -1, which means no lunge.
        double closing = switch (mode) { case CLOSE -> t; default -> -1.0; };
        if (closing < 0.0) return 0.0;
        int shut = closeTicks(mode);
        // An aimed CLOSE stays fully out while shutting. After SNAP_TICKS it tears back over
        // SETTLE_TICKS, finishing at tick 14.
        if (closing < shut) return there ? 1.0 : ease(closing / 2.0);
        return tearBack((closing - shut) / backTicks(mode));
    }

    /** True if this strike shuts its jaws ON the target, wherever it lands. */
    public static boolean shutsThere(Mode mode, boolean aimedHold) {
        // The same cases in which lunge takes its aimed branch.
        return mode == Mode.TAP || (aimedHold && (mode == Mode.HOLD || mode == Mode.CLOSE));
    }

    public static double tearBack(double b) {
        // 1 for the first 15% of b, then an eased drop plus a sine overshoot; b = 0.5 gives about
        // -0.16, and b = 1 gives exactly 0.
        if (b >= 1.0) return 0.0;
        if (b <= 0.15) return 1.0;
        double s = (b - 0.15) / 0.85;
        return 1.0 - ease(Math.min(1.0, s * 1.6)) - TEAR_BACK * Math.sin(Math.PI * s);
    }

    public static double turnShare(Mode mode, double t) {
        return turnShare(mode, t, false);
    }

    public static double turnShare(Mode mode, double t, boolean there) {
        if (there && mode == Mode.HOLD) {
            return t < 0 ? 0.0 : ease(t / TAP_OPEN_TICKS);
        }
        // Ticks since shutting began: TAP from tick 3, CLOSE from 0. Any other mode gets NaN,
        // which returns 0.
        double closing = switch (mode) { case TAP -> t - TAP_OPEN_TICKS; case CLOSE -> t;
            default -> Double.NaN; };
        if (Double.isNaN(closing) || t < 0) return 0.0;
        if (mode == Mode.TAP && closing < 0) return ease(t / TAP_OPEN_TICKS);
        if (closing <= closeTicks(mode)) return 1.0;
        double b = (closing - closeTicks(mode)) / backTicks(mode);
        // TAP at tick 8: b = (5 - 2) / 6 = 0.5, so the share is 0.5.
        return b >= 1.0 ? 0.0 : 1.0 - ease(b);
    }

    public static boolean moving(Mode mode, double t) {
        return switch (mode) {
            // TAP moves until tick 11, when its tear-back ends; CLOSE moves until tick 14.
            case TAP -> t < tapBiteTicks() + LUNGE_BACK_TICKS;
            case HOLD -> true;
            case CLOSE -> t < SNAP_WAIT_TICKS + 4;
            default -> false;
        };
    }

    /**
     * Smoothstep on the clamped input: 0.25 gives 0.156 and 0.5 gives 0.5.
     */
    private static double ease(double x) {
        double c = Math.max(0.0, Math.min(1.0, x));
        return c * c * (3.0 - 2.0 * c);
    }
}
