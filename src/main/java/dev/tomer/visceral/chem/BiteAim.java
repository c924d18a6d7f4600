/*
 * The aiming geometry of a carnivore's bite, with no engine types. Bodies come in as oriented part
 * boxes; nearRay finds where a look ray passes nearest each box, pick ranks the parts a look could
 * mean, and aimPoint, surfacePoint and into place the point to bite. steer turns the head toward
 * that point, stretches the head lunge up to its reach, lets the body lunge cover the rest, and
 * backs the head off wherever its hinge would sink into a blocking part; jaw places the JawMath
 * jaw a steer describes. lead moves a part ahead by its velocity, under gravity when it falls.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.combat.BodyRegion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Where a bite is aimed and how the head gets there.
 */
public final class BiteAim {

    /** Fall per tick per tick of a falling body, and the share of its fall speed kept each tick. */
    static final double GRAVITY = 0.08;
    static final double DRAG = 0.98;
    /** Forward reach of the bite point from its anchor at lunge 0, and per unit of lunge, in pixels. */
    static final double BITE_AHEAD_PX = JawMath.BITE_POINT * JawMath.DEPTH_PX - JawMath.HALF_PX;
    static final double LUNGE_AHEAD_PX = JawMath.HALF_PX;
    /** Step by which a blocked head backs off, in lunge units. */
    static final double BACK_STEP = 0.125;

    private BiteAim() {}

    /**
     * One bitable part: its owner's index in a field, its region, an oriented box and how it moves.
     */
    public record Part(int owner, BodyRegion region, Vector3d center, Vector3d half, Quaterniond rot,
                       Vector3d velocity, boolean falls) {
        /** The same part with its centre at {@code center}. */
        public Part moved(Vector3d center) {
            return new Part(owner, region, center, half, rot, velocity, falls);
        }
    }

    /** A part the look could mean: its index, the point to bite and its angle off the look (radians). */
    public record Pick(int index, Vector3d point, double off) {}

    /**
     * A steered head: the yaw and pitch it turns to (degrees), its lunge in JawMath lunge units,
     * and the body lunge in blocks along the horizontal {@code way}.
     */
    public record Steer(double yaw, double pitch, double head, double body, Vector3d way) {}

    /** The head lunge, in lunge units, that an upright bite reaches with; pixels scale with the body. */
    public static double lungeReach(double scale) {
        return CarnivoreLean.reachOf(0);
    }

    /** Yaw degrees folded into (-180, 180]. */
    public static double wrap(double deg) {
        double d = deg % 360.0;
        if (d > 180.0) d -= 360.0;
        else if (d <= -180.0) d += 360.0;
        return d;
    }

    /** Where a part moving at {@code velocity} per tick stands after {@code ticks}; a falling one drops. */
    public static Vector3d lead(Vector3d center, Vector3d velocity, boolean falls, double ticks) {
        double t = Math.max(0.0, ticks);
        Vector3d at = new Vector3d(center).add(velocity.x * t, 0, velocity.z * t);
        if (!falls) return at.add(0, velocity.y * t, 0);
        // Tick by tick, as a falling body moves: the last part tick moves its share of a step.
        double vy = velocity.y;
        for (double left = t; left > 0; left -= 1.0) {
            at.y += vy * Math.min(1.0, left);
            vy = (vy - GRAVITY) * DRAG;
        }
        return at;
    }

    /**
     * Whether a part counts as a small piece against {@code size}: a limb when it fits across,
     * anything else when it fits whole.
     */
    public static boolean piece(BodyRegion region, Vector3d half, double size) {
        double[] e = {2 * half.x, 2 * half.y, 2 * half.z};
        java.util.Arrays.sort(e);
        return (region.isLimb() ? e[1] : e[2]) <= size;
    }

    /**
     * Where a ray from {@code origin} along {@code dir}, no farther than {@code reach}, passes
     * nearest the box: {distance along the ray, distance off it (0 when it hits), then the nearest
     * point of the box as x, y, z from its centre}.
     */
    public static double[] nearRay(Vector3d center, Vector3d half, Quaterniond rot, Vector3d origin,
                                   Vector3d dir, double reach) {
        Quaterniond back = new Quaterniond(rot).conjugate();
        Vector3d o = back.transform(new Vector3d(origin).sub(center));
        Vector3d d = back.transform(new Vector3d(dir)).normalize();
        double[] h = {half.x, half.y, half.z}, oo = {o.x, o.y, o.z}, dd = {d.x, d.y, d.z};
        double lo = 0, hi = Math.max(0.0, reach);
        for (int i = 0; i < 3 && lo <= hi; i++) {
            if (Math.abs(dd[i]) < 1e-12) {
                if (Math.abs(oo[i]) > h[i]) lo = hi + 1;
                continue;
            }
            double t0 = (-h[i] - oo[i]) / dd[i], t1 = (h[i] - oo[i]) / dd[i];
            lo = Math.max(lo, Math.min(t0, t1));
            hi = Math.min(hi, Math.max(t0, t1));
        }
        double t;
        if (lo <= hi) t = lo;
        else {
            // A miss: the distance to a box along a line is convex, so a golden section finds it.
            double a = 0, b = Math.max(0.0, reach), g = (Math.sqrt(5) - 1) / 2;
            for (int i = 0; i < 60; i++) {
                double c = b - g * (b - a), e = a + g * (b - a);
                if (gap(o, d, h, c) <= gap(o, d, h, e)) b = e;
                else a = c;
            }
            t = (a + b) / 2;
        }
        Vector3d p = new Vector3d(o).fma(t, d);
        Vector3d q = new Vector3d(clamp(p.x, h[0]), clamp(p.y, h[1]), clamp(p.z, h[2]));
        double off = p.distance(q);
        Vector3d w = rot.transform(q);
        return new double[] {t, off < 1e-9 ? 0 : off, w.x, w.y, w.z};
    }

    private static double clamp(double v, double h) { return Math.max(-h, Math.min(h, v)); }

    private static double gap(Vector3d o, Vector3d d, double[] h, double t) {
        double x = o.x + d.x * t, y = o.y + d.y * t, z = o.z + d.z * t;
        double dx = x - clamp(x, h[0]), dy = y - clamp(y, h[1]), dz = z - clamp(z, h[2]);
        return dx * dx + dy * dy + dz * dz;
    }

    /** The point of the part nearest the look ray: where the ray enters it, or where it passes closest. */
    public static Vector3d surfacePoint(Part part, Vector3d eye, Vector3d look, double reach) {
        double[] n = nearRay(part.center(), part.half(), part.rot(), eye, look, reach);
        return new Vector3d(part.center()).add(n[2], n[3], n[4]);
    }

    /** A point moved {@code depth} further along {@code dir}. */
    public static Vector3d into(Vector3d point, Vector3d dir, double depth) {
        return new Vector3d(dir).normalize().mul(depth).add(point);
    }

    /**
     * The point to bite on a part seen along {@code dir}: the centre of a small piece, else the
     * surface point taken {@code depth} in, but never past the centre.
     */
    public static Vector3d aimPoint(Part part, Vector3d eye, Vector3d dir, double reach, double piece, double depth) {
        if (piece(part.region(), part.half(), piece)) return new Vector3d(part.center());
        Vector3d at = surfacePoint(part, eye, dir, reach);
        Vector3d way = new Vector3d(dir).normalize();
        double toCentre = new Vector3d(part.center()).sub(at).dot(way);
        return into(at, way, Math.max(0.0, Math.min(depth, toCentre)));
    }

    /**
     * The parts a look means, within {@code reach} and {@code cone} of it, after each moved ahead by
     * {@code leadTicks}: those the ray hits first, nearest first, then the near misses by angle.
     */
    public static List<Pick> pick(List<Part> parts, Vector3d eye, Vector3d look, double reach, double cone,
                                  double piece, double depth, double leadTicks) {
        List<Pick> out = new ArrayList<>();
        for (int i = 0; i < parts.size(); i++) {
            Part p = parts.get(i);
            Part led = leadTicks > 0 ? p.moved(lead(p.center(), p.velocity(), p.falls(), leadTicks)) : p;
            double[] n = nearRay(led.center(), led.half(), led.rot(), eye, look, reach);
            // Parts behind the eye are never meant.
            if (n[0] <= 0 && n[1] > 0) continue;
            double off = n[1] <= 0 ? 0 : Math.atan2(n[1], Math.max(1e-6, n[0]));
            if (off > cone) continue;
            out.add(new Pick(i, aimPoint(led, eye, look, reach, piece, depth), off));
        }
        out.sort(Comparator.comparingDouble(Pick::off).thenComparingDouble(k -> k.point().distanceSquared(eye)));
        return out;
    }

    /** The jaw a steer places from {@code eye}, open by {@code angle}. */
    public static JawMath.Jaw jaw(Steer st, Vector3d eye, double scale, double angle) {
        return JawMath.place(eye, st.yaw(), st.pitch(), scale, angle, st.head());
    }

    /**
     * Turns and stretches the head so the jaw's bite point lands on {@code point}: the head lunge up
     * to {@code reach}, then the body lunge up to {@code mostBody} blocks. The hinge never goes into a
     * blocker, so a head that would is held back short. Null when no head fits at all: the hinge is
     * in a blocker even unstretched.
     */
    @Nullable
    public static Steer steer(Vector3d eye, double yaw, double pitch, double scale, double angle, Vector3d point,
                              double mostBody, List<Part> blockers, double reach) {
        double u = JawMath.PX * Math.max(1.0e-3, scale);
        double most = Math.max(0.0, Math.min(JawMath.MOST_LUNGE, reach));
        double dx = point.x - eye.x, dz = point.z - eye.z, flat = Math.hypot(dx, dz);
        Vector3d way = flat > 1e-6 ? new Vector3d(dx / flat, 0, dz / flat) : JawMath.lungeWay(yaw);
        // The body lunge is the least that brings the point within the head's reach, found by
        // halving; it never carries the eye past the point.
        double hi = Math.max(0.0, Math.min(mostBody, flat)), body = 0;
        double[] aim = aim(eye, yaw, pitch, u, point);
        if (aim[2] > most && hi > 0) {
            if (aim(new Vector3d(eye).fma(hi, way), yaw, pitch, u, point)[2] <= most) {
                for (double lo = 0, i = 0; i < 24; i++) {
                    double mid = (lo + hi) / 2;
                    if (aim(new Vector3d(eye).fma(mid, way), yaw, pitch, u, point)[2] > most) lo = mid;
                    else hi = mid;
                }
            }
            body = hi;
            aim = aim(new Vector3d(eye).fma(body, way), yaw, pitch, u, point);
        }
        double y = aim[0], p = aim[1], head = Math.max(0.0, Math.min(most, aim[2]));
        // Back off while the hinge sits inside a blocker: first the head, then the body.
        while (true) {
            Vector3d e = new Vector3d(eye).fma(body, way);
            if (!inAny(blockers, JawMath.place(e, y, p, scale, angle, head).hinge())) break;
            if (head > 0) head = Math.max(0.0, head - BACK_STEP);
            else if (body > 0) body = Math.max(0.0, body - BACK_STEP * LUNGE_AHEAD_PX * u);
            else return null;
        }
        return new Steer(y, p, head, body, way);
    }

    /**
     * The yaw and pitch that put the point on the bite point's line from {@code eye}, and the head
     * lunge that would reach it: {yaw, pitch, lunge}.
     */
    private static double[] aim(Vector3d eye, double yaw, double pitch, double u, Vector3d point) {
        double y = yaw, p = pitch;
        Vector3d a = anchor(eye, y, p, u);
        // The anchor rises with the head's up, which turns with the pitch, so the aim is refined.
        for (int i = 0; i < 6; i++) {
            double dx = point.x - a.x, dy = point.y - a.y, dz = point.z - a.z;
            if (Math.hypot(dx, dz) > 1e-6) y = Math.toDegrees(Math.atan2(-dx, dz));
            p = Math.max(-90, Math.min(90, Math.toDegrees(Math.atan2(-dy, Math.hypot(dx, dz)))));
            a = anchor(eye, y, p, u);
        }
        double ahead = new Vector3d(point).sub(a).dot(JawMath.forward(y, p));
        return new double[] {y, p, (ahead / u - BITE_AHEAD_PX) / LUNGE_AHEAD_PX};
    }

    /** Where the bite point sits at lunge 0, less its reach along the forward. */
    private static Vector3d anchor(Vector3d eye, double yaw, double pitch, double u) {
        return new Vector3d(eye).sub(0, JawMath.EYE_PX * u, 0)
                .fma((JawMath.SPLIT_PX + JawMath.BITE_UP * JawMath.DEPTH_PX) * u, JawMath.up(yaw, pitch));
    }

    private static boolean inAny(List<Part> parts, Vector3d at) {
        for (Part b : parts) {
            Vector3d l = new Quaterniond(b.rot()).conjugate().transform(new Vector3d(at).sub(b.center()));
            if (Math.abs(l.x) < b.half().x && Math.abs(l.y) < b.half().y && Math.abs(l.z) < b.half().z) return true;
        }
        return false;
    }
}
