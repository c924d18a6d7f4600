/*
 * Does plain vector math on JOML doubles for arrows. nearest finds where a forward ray and a
 * segment come closest. onShaft turns that into a hit distance by checking it against a thickness
 * that widens with distance. pullAimed checks range, facing and how far a point lies off the line
 * of sight, against a slack that also grows with distance. All state is constants.
 */
package dev.tomer.visceral.hit;

import org.joml.Vector3d;

/**
 * Aim geometry for arrows and pulling them: how close a ray passes a segment, and whether a player is aiming at a
 * point.
 *
 * <p>No Minecraft classes appear here.
 */
public final class ArrowAim {

    private ArrowAim() {
    }

    /** How far an arrow's tail reaches behind its tip. */
    public static final double ARROW_TAIL = 0.675;

    /** The same for a trident. */
    public static final double TRIDENT_TAIL = 1.6;

    /** How thick an arrow is. */
    static final double RADIUS = 0.05;

    /** How much the radius grows per block of distance. */
    static final double RADIUS_PER_BLOCK = 0.012;

    /** How far off the line of sight a pulled point may lie at zero distance. */
    static final double SERVER_SLACK = 0.5;

    /** What {@link #SERVER_SLACK} grows by per block of distance. */
    static final double SERVER_SLACK_PER_BLOCK = 0.15;

    /** How far past a player's reach an aimed pull may still be. */
    public static final double REACH_PAD = 1.0;

    /** The thickness allowed for something {@code distance} blocks away. */
    public static double radius(double distance) {
        // Negative distances count as zero. For example, at 10 blocks the radius is 0.05 + 0.012 ×
        // 10 = 0.17.
        return RADIUS + RADIUS_PER_BLOCK * Math.max(0.0, distance);
    }

    /**
     * Where the nearest approach of a ray and a segment sits: {@code {distance, rayDistance, segmentFraction}}. The
     * ray direction must be a unit vector.
     */
    public static double[] nearest(Vector3d origin, Vector3d dir, Vector3d a, Vector3d b) {
        // u runs along the segment and w runs from a to the origin. s is the fraction along the
        // segment and t is the distance along the ray.
        Vector3d u = new Vector3d(b).sub(a);
        Vector3d w = new Vector3d(origin).sub(a);
        double uu = u.dot(u);
        double ud = u.dot(dir);
        double uw = u.dot(w);
        double dw = dir.dot(w);
        double s;
        double t;
        // A segment shorter than about 1e-6 is treated as the point a. t is a projected onto the
        // ray, kept at zero or more.
        if (uu < 1.0E-12) {
            s = 0.0;
            t = Math.max(0.0, -dw);
        } else {
            // Because dir is a unit vector, denom is zero only when the ray runs parallel to the
            // segment. In that case s starts at 0.
            double denom = uu - ud * ud;
            s = denom < 1.0E-12 ? 0.0 : (uw - ud * dw) / denom;
            s = Math.max(0.0, Math.min(1.0, s));
            // s is first clamped to the segment. t is then recomputed for that s, clamped to the
            // forward half of the ray, and s is re-projected for the clamped t.
            t = Math.max(0.0, s * ud - dw);
            s = Math.max(0.0, Math.min(1.0, (t * ud + uw) / uu));
        }
        Vector3d onRay = new Vector3d(origin).fma(t, dir);
        Vector3d onSeg = new Vector3d(a).fma(s, u);
        return new double[]{onRay.distance(onSeg), t, s};
    }

    /**
     * The distance along the ray to where it passes the segment within {@link #radius}, or {@code -1} if it does not
     * do so within {@code limit}.
     */
    public static double onShaft(Vector3d origin, Vector3d dir, Vector3d a, Vector3d b, double limit) {
        double[] n = nearest(origin, dir, a, b);
        // For example, a nearest distance of 0.1 at t = 4 exceeds radius(4) = 0.098, so this
        // returns -1.
        return n[1] <= limit && n[0] <= radius(n[1]) ? n[1] : -1.0;
    }

    /**
     * Whether a player looking along {@code look} from {@code eye} is aiming at {@code point}: it must be in front,
     * within reach plus {@link #REACH_PAD}, and off the line of sight by no more than a slack that grows with distance.
     */
    public static boolean pullAimed(Vector3d eye,
                                    Vector3d look,
                                    Vector3d point,
                                    double reach) {
        Vector3d d = new Vector3d(point).sub(eye);
        double dist = d.length();
        // Non-finite coordinates fail here, because their length is not finite.
        if (!Double.isFinite(dist) || dist > reach + REACH_PAD) return false;
        double along = d.dot(look);
        if (along <= 0.0) return false;
        // This is the perpendicular offset by Pythagoras, which assumes look has unit length. The
        // max absorbs small negative rounding. For example, dist 5 and along 4.8 give an offset of
        // 1.4, but the slack is 0.5 + 0.15 × 5 = 1.25, so the pull is not aimed.
        double off = Math.sqrt(Math.max(0.0, dist * dist - along * along));
        return off <= SERVER_SLACK + SERVER_SLACK_PER_BLOCK * dist;
    }

    /** The direction a yaw and pitch point. */
    public static Vector3d direction(float yaw, float pitch) {
        // Yaw 0 and pitch 0 give (0,0,1). A positive pitch raises y.
        double y = Math.toRadians(yaw);
        double p = Math.toRadians(pitch);
        return new Vector3d(Math.sin(y) * Math.cos(p), Math.sin(p), Math.cos(y) * Math.cos(p));
    }

}
