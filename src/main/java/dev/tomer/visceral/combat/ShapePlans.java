/*
 * Works out a mob's body plan from its oriented hit boxes. fromShape first projects every box onto
 * world Y and Z. This gives each box's bottom and Z span, plus the lowest bottom and highest top
 * of the whole body. It then keeps only limb boxes whose bottoms lie in the lowest GROUND_SHARE of
 * that height, filing them into a left or right list by region. runs merges each list's
 * overlapping Z spans into separate columns, and the column count on each side picks the plan.
 * Nothing is kept between calls.
 */
package dev.tomer.visceral.combat;

import dev.tomer.visceral.hit.HitShapes;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Reads a body plan out of a mob's own collision boxes.
 */
public final class ShapePlans {
    /** How much of the body's height counts as ground contact. */
    static final double GROUND_SHARE = 0.12;

    private ShapePlans() {
    }

    /**
     * The body's plan, or null when there are no boxes, no height, no limbs,
     * or the grounded limbs do not decide one plan.
     */
    @Nullable
    public static BodyPlan fromShape(List<HitShapes.Box> boxes) {
        if (boxes == null || boxes.isEmpty()) {
            return null;
        }
        int n = boxes.size();
        double[] bottom = new double[n];
        double[] lo = new double[n];
        double[] hi = new double[n];
        double ground = Double.MAX_VALUE;
        double top = -Double.MAX_VALUE;
        Quaterniond q = new Quaterniond();
        Vector3d ax = new Vector3d();
        Vector3d ay = new Vector3d();
        Vector3d az = new Vector3d();

        for (int i = 0; i < n; i++) {
            HitShapes.Box b = boxes.get(i);
            q.set(b.qx(), b.qy(), b.qz(), b.qw());
            // A zero-length or non-finite quaternion cannot be normalized, so the box is treated
            // as unrotated.
            if (q.lengthSquared() < 1.0e-9 || !Double.isFinite(q.lengthSquared())) {
                q.identity();
            }
            q.normalize();
            // The box's half extent along a world axis is the sum of the absolute components of
            // these three rotated half-axes on that axis. For example, hy 0.5 rotated 90 degrees
            // about X puts ay along Z, adding 0.5 to ez and nothing to ey.
            q.transform(ax.set(b.hx(), 0.0, 0.0));
            q.transform(ay.set(0.0, b.hy(), 0.0));
            q.transform(az.set(0.0, 0.0, b.hz()));

            // Half extents of the rotated box along world Y and Z.
            double ey = Math.abs(ax.y) + Math.abs(ay.y) + Math.abs(az.y);
            double ez = Math.abs(ax.z) + Math.abs(ay.z) + Math.abs(az.z);

            bottom[i] = b.cy() - ey;
            lo[i] = b.cz() - ez;
            hi[i] = b.cz() + ez;

            ground = Math.min(ground, bottom[i]);
            top = Math.max(top, b.cy() + ey);
        }

        double height = top - ground;
        // The negated test also returns null for a NaN height coming from non-finite box data.
        if (!(height > 1.0e-3)) {
            return null;
        }
        // Grounded limb spans along Z, split by the region's side.
        List<double[]> left = new ArrayList<>();
        List<double[]> right = new ArrayList<>();
        boolean limbs = false;
        boolean armsFree = false;
        for (int i = 0; i < n; i++) {
            HitShapes.Box b = boxes.get(i);
            BodyRegion r = b.region();
            if (!r.isLimb()) {
                continue;
            }
            limbs = true;
            // Example: with ground 0 and height 2, a limb counts as touching the ground when its
            // bottom is at or below 0.24.
            boolean foot = bottom[i] <= ground + GROUND_SHARE * height;
            if (foot) {
                // Only the two left regions go to the left list; every other limb region goes to
                // the right list.
                boolean onLeft = r == BodyRegion.LEFT_ARM
                    || r == BodyRegion.LEFT_LEG;
                (onLeft ? left : right).add(new double[]{lo[i], hi[i]});
            } else if (r.isArm()) {
                armsFree = true;
            }
        }
        if (!limbs) {
            return null;
        }
        int l = runs(left);
        int rt = runs(right);

        // Two separate grounded columns on each side, or three in all (for example two left and
        // one right), make a quadruped.
        if ((l >= 2 && rt >= 2) || l + rt >= 3) {
            return BodyPlan.QUADRUPED;
        }
        // With exactly one column per side the arms decide the plan; any other count, such as an
        // empty side, falls through to null.
        if (l == 1 && rt == 1) {
            return armsFree ? BodyPlan.BIPED : BodyPlan.TWO_LEGGED;
        }
        return null;
    }

    /** Separate runs in sorted column bands. */
    private static int runs(List<double[]> spans) {
        if (spans.isEmpty()) {
            return 0;
        }
        // Sorting by span start lets one forward pass merge overlapping spans.
        spans.sort((a, b) -> Double.compare(a[0], b[0]));
        int count = 1;
        double end = spans.get(0)[1];
        for (int i = 1; i < spans.size(); i++) {
            double[] s = spans.get(i);
            // Spans closer than this gap count as one leg.
            if (s[0] > end + 0.02) {
                // Example: after [0, 0.1], a span starting at 0.11 merges, since it is within
                // 0.02; one starting at 0.15 opens a new run.
                count++;
                end = s[1];
            } else {
                // Taking the max keeps a span nested inside a longer one from cutting the run's
                // end short.
                end = Math.max(end, s[1]);
            }
        }
        return count;
    }
}
