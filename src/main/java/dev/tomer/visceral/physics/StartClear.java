/*
 * Prepares a ragdoll that starts embedded in collision boxes, which are six-value arrays of min x,
 * y, z then max x, y, z. lift calls floorLift, which gathers nearby boxes, drops thin upright
 * ones, samples 26 probe points per enabled body and hands them to the point-level lift; the
 * result moves the whole ragdoll straight up. markThinStarts handles the thin upright boxes
 * instead, storing each one a body overlaps in that body's passThrough list. overlaps is the
 * separating-axis test shared by markThinStarts and impales.
 */
package dev.tomer.visceral.physics;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3d;
import org.joml.Vector3d;

/**
 * Freeing a ragdoll from the world it starts in: the whole ragdoll is lifted
 * out of floor boxes it starts inside, measured from its deepest point below
 * the floor and capped by the room below the ceilings above, and bodies that
 * start inside thin upright boxes are marked to pass through them.
 */
public final class StartClear
{
    private StartClear() {}

    /** How far the ragdoll may be lifted, in metres. */
    public static final double MOST_LIFT = 0.5;

    /** Steps allowed to settle after clearing. */
    public static final int CALM_STEPS = 30;

    /** The smallest lift worth applying. */
    static final double LEAST = 0.005;

    /** Clearance kept below the ceiling above a lifted point. */
    private static final double ROOM = 0.002;

    /** A body's probe points as unit offsets: the box's corners, edge midpoints and face centres. */
    private static final Vector3d[] POINTS = points();

    /** Sides under this many metres count as thin. */
    public static final double THIN = 0.3;

    /** How close to a thin box's faces a body must reach to span it. */
    static final double IMPALE_SLACK = 0.005;

    /** How deep a body must overlap a box to count. */
    public static final double OVERLAP_SLACK = 0.01;

    /**
     * The 27 offsets in {-1,0,1}³ minus the centre give 26 points: 8 corners, 12 edge midpoints
     * and 6 face centres; scaled by the half-extents they land on the body's surface.
     */
    private static Vector3d[] points()
    {
        List<Vector3d> out = new ArrayList<>();
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++)
                for (int z = -1; z <= 1; z++)
                    if (x != 0 || y != 0 || z != 0)
                        out.add(new Vector3d(x, y, z));
        return out.toArray(new Vector3d[0]);
    }

    /**
     * Stand the ragdoll free of the ground it spawned in: lift it by the floor
     * clearance, at most {MOST_LIFT}. Returns the lift applied.
     */
    public static double lift(Ragdoll r, CollisionWorld world)
    {
        double up = floorLift(r, world, MOST_LIFT);
        if (up > 0)
            r.translate(new Vector3d(0, up, 0));
        return up;
    }

    /**
     * The floor clearance alone: the ground boxes near the ragdoll (thin
     * upright boxes excluded), the deepest body probe point below the floor,
     * and the room from the free points to the ceilings above them, capped by
     * {@code most}. Zero when there is nothing to lift out of.
     */
    public static double floorLift(Ragdoll r, CollisionWorld world, double most)
    {
        // The negated test also rejects a NaN limit, since NaN > 0 is false.
        if (r.bodies.isEmpty() || !(most > 0))
            return 0.0;
        double[] b = r.bounds();
        List<double[]> found = new ArrayList<>();
        // The query is the ragdoll's bounds widened by 0.05 m and raised by most on top, so
        // ceilings the lift could reach are collected for the room check too.
        world.collectBoxes(b[0] - 0.05, b[1] - 0.05, b[2] - 0.05, b[3] + 0.05, b[4] + most + 0.05, b[5] + 0.05, found);
        List<double[]> solid = new ArrayList<>();
        for (double[] box : found)
            if (box.length == 6 && !thinUpright(box))
                solid.add(box);
        if (solid.isEmpty())
            return 0.0;
        List<Vector3d> pts = new ArrayList<>();
        for (RigidBody body : r.bodies)
        {
            if (body.disabled)
                continue;
            for (Vector3d corner : POINTS)
            {
                // Each unit offset is scaled component-wise by the half-extents, rotated into
                // world frame and moved to the body centre.
                pts.add(body.rot.transform(new Vector3d(corner).mul(body.halfExtents)).add(body.pos));
            }
        }
        return lift(pts, solid, most);
    }

    /** Whether any side of a box is under 0.3 m. */
    public static boolean thin(double[] box)
    {
        return box[3] - box[0] < THIN || box[4] - box[1] < THIN || box[5] - box[2] < THIN;
    }

    /** Whether a box is thin in x or z but at least 0.3 m tall. */
    public static boolean thinUpright(double[] box)
    {
        // Example: a wall 0.1 m thick in x and 2 m tall is thin upright, while a slab 2 by 0.1 by
        // 2 m (thin only in y) is not, so floors stay solid for floorLift.
        return (box[3] - box[0] < THIN || box[5] - box[2] < THIN) && box[4] - box[1] >= THIN;
    }

    /**
     * Mark bodies that start overlapping thin upright boxes: each such box is
     * added to the body's {RigidBody#passThrough}. Returns the number of
     * bodies given a new pass-through list.
     */
    public static int markThinStarts(Ragdoll r, CollisionWorld world)
    {
        if (r.bodies.isEmpty())
            return 0;
        double[] b = r.bounds();
        List<double[]> found = new ArrayList<>();
        // Only the 0.05 m margin is added here, with no extra height on top.
        world.collectBoxes(b[0] - 0.05, b[1] - 0.05, b[2] - 0.05,
            b[3] + 0.05, b[4] + 0.05, b[5] + 0.05, found);
        int marked = 0;
        for (RigidBody body : r.bodies)
        {
            if (body.disabled)
                continue;
            for (double[] box : found)
                if (box.length == 6 && thinUpright(box) && overlaps(body, box, OVERLAP_SLACK))
                {
                    if (body.passThrough == null)
                    {
                        body.passThrough = new ArrayList<>(2);
                        // The count rises only when a body's list is created here; a body whose
                        // list already existed gets the box appended but is not counted.
                        marked++;
                    }
                    body.passThrough.add(box.clone());
                }
        }
        return marked;
    }

    /**
     * Whether a body overlaps a thin box and reaches across it along one of
     * its thin axes.
     */
    public static boolean impales(RigidBody body, double[] box)
    {
        if (!thin(box) || !overlaps(body, box, OVERLAP_SLACK))
            return false;
        Matrix3d m = body.rot.get(new Matrix3d());
        double[] h = {body.halfExtents.x, body.halfExtents.y, body.halfExtents.z};
        // JOML's mIJ is column I, row J, so each inner array is one local axis expressed in world
        // coordinates.
        double[][] axes = {{m.m00, m.m01, m.m02}, {m.m10, m.m11, m.m12}, {m.m20, m.m21, m.m22}};
        double[] centre = {body.pos.x, body.pos.y, body.pos.z};
        for (int k = 0; k < 3; k++)
        {
            double boxSide = box[k + 3] - box[k];
            if (boxSide >= THIN)
            {
                continue; // only thin axes can be spanned
            }
            double reach = 0;
            for (int i = 0; i < 3; i++)
            {
                // reach is the body's half-width along world axis k: each local half-extent
                // projected onto that axis and summed.
                reach += Math.abs(axes[i][k]) * h[i];
            }
            // Example: box from x 0 to 0.1, body centre at 0.05 with reach 0.2 gives -0.15 ≤ 0.005
            // and 0.25 ≥ 0.095, so the body spans it.
            if (centre[k] - reach <= box[k] + IMPALE_SLACK && centre[k] + reach >= box[k + 3] - IMPALE_SLACK)
            {
                return true; // spans the thin axis
            }
        }
        return false;
    }

    /** Whether two boxes match to within 1e-9 on every value. */
    public static boolean sameBox(double[] a, double[] b)
    {
        if (a.length != b.length)
            return false;
        for (int i = 0; i < a.length; i++)
            if (Math.abs(a[i] - b[i]) > 1e-9)
                return false;
        return true;
    }

    /**
     * Whether a body's oriented box overlaps an axis-aligned box by more than
     * {@code slack}: a separating-axis test over the world axes, the body's
     * axes and their cross products, skipping degenerate crosses.
     */
    public static boolean overlaps(RigidBody body, double[] box, double slack)
    {
        double reach = body.halfExtents.length();
        // Cheap rejection first: the half-extent vector's length bounds the body's reach in any
        // direction, so a centre farther than that beyond any face cannot overlap.
        if (body.pos.x + reach <= box[0] || body.pos.x - reach >= box[3]
            || body.pos.y + reach <= box[1] || body.pos.y - reach >= box[4]
            || body.pos.z + reach <= box[2] || body.pos.z - reach >= box[5])
        {
            return false;
        }
        Matrix3d m = body.rot.get(new Matrix3d());
        Vector3d[] axes = {
            new Vector3d(m.m00, m.m01, m.m02),  // local x in world
            new Vector3d(m.m10, m.m11, m.m12),
            new Vector3d(m.m20, m.m21, m.m22)
        };
        double[] h = {body.halfExtents.x, body.halfExtents.y, body.halfExtents.z};
        Vector3d c = new Vector3d((box[0] + box[3]) * 0.5, (box[1] + box[4]) * 0.5, (box[2] + box[5]) * 0.5);
        Vector3d e = new Vector3d((box[3] - box[0]) * 0.5, (box[4] - box[1]) * 0.5, (box[5] - box[2]) * 0.5);
        Vector3d d = new Vector3d(body.pos).sub(c);
        // Cross products of near-parallel axes are skipped.
        List<Vector3d> tests = new ArrayList<>(15);
        tests.add(new Vector3d(1, 0, 0));
        tests.add(new Vector3d(0, 1, 0));
        tests.add(new Vector3d(0, 0, 1));
        for (Vector3d a : axes)
        {
            tests.add(a);
        }
        for (Vector3d a : axes)
        {
            for (Vector3d w : new Vector3d[]{new Vector3d(1, 0, 0), new Vector3d(0, 1, 0), new Vector3d(0, 0, 1)})
            {
                // Each cross is normalized so projections along it are in metres, like the world
                // and body axes.
                Vector3d x = new Vector3d(a).cross(w);
                if (x.lengthSquared() > 1e-10)
                    tests.add(x.normalize());
            }
        }
        for (Vector3d axis : tests)
        {
            double rBox = Math.abs(axis.x) * e.x + Math.abs(axis.y) * e.y + Math.abs(axis.z) * e.z;
            double rBody = 0;
            for (int i = 0; i < 3; i++)
            {
                rBody += Math.abs(axis.dot(axes[i])) * h[i];
            }
            // Overlap counts only if it exceeds slack on every axis. Example on world x: box
            // half-width 0.5, aligned body half-width 0.1 and centre gap 0.595 give 0.595 ≥ 0.59,
            // so an overlap of 0.005 m is rejected.
            if (Math.abs(d.dot(axis)) >= rBox + rBody - slack)
            {
                return false; // some axis separates them by at least the slack
            }
        }
        return true;
    }

    /**
     * The lift for a set of points: the deepest point's depth in the floor,
     * capped by {@code most} and by the room above the points that are in no
     * box, less {ROOM}. Zero when the depth is under {LEAST}.
     */
    static double lift(List<Vector3d> points, List<double[]> boxes, double most)
    {
        // need tracks the deepest point; room starts unbounded and shrinks only for points that
        // are free of every box.
        double need = 0.0;
        double room = Double.MAX_VALUE;
        for (Vector3d p : points)
        {
            double depth = depthInFloor(p, boxes, most);
            if (depth > 0)
            {
                need = Math.max(need, depth);
                continue;
            }
            // A point inside a box but beyond the cap gets depth 0 and counts toward neither need
            // nor room.
            if (!inAny(p, boxes))
                room = Math.min(room, roomAbove(p, boxes));
        }
        // Example: need 0.12, most 0.5 and room 0.08 give min(0.12, 0.078) = 0.078 m; with no free
        // point under a ceiling, room stays at MAX_VALUE and only need and most bound the lift.
        if (need < LEAST)
            return 0.0;
        // Lift the deepest point clear, never up into a ceiling above.
        return Math.max(0.0, Math.min(Math.min(need, most), room - ROOM));
    }

    /**
     * How far a point must rise to leave the boxes it is in, walking up
     * through stacked boxes. Zero for a point inside no box, or one that would
     * have to rise more than {@code cap}.
     */
    static double depthInFloor(Vector3d p, List<double[]> boxes, double cap)
    {
        double y = p.y;
        boolean in = false;
        // Climbs at most 16 stacked boxes; each step moves y just above the current box top, so
        // the next lookup finds any box resting on it.
        for (int guard = 0; guard < 16; guard++)
        {
            double[] box = boxAt(p.x, y, p.z, boxes);
            if (box == null)
                break;
            in = true;
            y = box[4] + 1e-6;
            // Example: a point at y 0.9 in a box up to 1, with another box from 1 to 1.2 above,
            // climbs to about 1.200001, a rise of about 0.3; a cap below that returns 0.
            if (y - p.y > cap)
                return 0.0;
        }
        return in ? y - p.y : 0.0;
    }

    /**
     * The room above a point: the distance to the lowest box bottom at or
     * above it among boxes whose column strictly contains x, z.
     */
    static double roomAbove(Vector3d p, List<double[]> boxes)
    {
        double room = Double.MAX_VALUE;
        for (double[] box : boxes)
        {
            // Strict x and z bounds leave out boxes whose edge passes exactly through the point; a
            // box bottom at the point's own height gives zero room.
            if (p.x > box[0] && p.x < box[3] && p.z > box[2] && p.z < box[5] && box[1] >= p.y)
                room = Math.min(room, box[1] - p.y);
        }
        return room;
    }

    private static boolean inAny(Vector3d p, List<double[]> boxes)
    {
        return boxAt(p.x, p.y, p.z, boxes) != null;
    }

    private static double[] boxAt(double x, double y, double z, List<double[]> boxes)
    {
        for (double[] box : boxes)
        {
            // All bounds are strict, so a point lying on a face counts as outside; the first
            // matching box in list order is returned.
            if (x > box[0] && x < box[3] && y > box[1] && y < box[4] && z > box[2] && z < box[5])
                return box;
        }
        return null;
    }

}
