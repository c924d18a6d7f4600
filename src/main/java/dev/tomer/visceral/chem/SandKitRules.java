/*
 * Pure helpers for a sand kit that keep no state. They pick a tool from a radial wheel by pointer
 * offset and check the wheel's label layout for overlap. They also compute spear launch speed,
 * damage, flight and stuck-offset rotation, collect grid cells within a radius nearest first,
 * search outward for an open block, and find where a moving point strikes a box. Callers supply
 * positions, predicates and output arrays.
 */
package dev.tomer.visceral.chem;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SandKitRules {

    public static final byte HAMMER = 0;
    public static final byte SPEAR = 1;
    public static final byte MORPH = 3;
    public static final byte BLOCK = 4;

    /**
     * Wheel order runs clockwise from the top when y grows downward: index 0 sits up, 1 right, 2
     * down and 3 left, as wheelSpot lays them out and wheelPick reads them back.
     */
    public static final byte[] WHEEL = {HAMMER, SPEAR, BLOCK, MORPH};

    /**
     * Radius, in the units of wheelPick's offsets, inside which nothing is picked.
     */
    public static final double WHEEL_DEAD = 18.0;

    public static final double SPEAR_SPEED = 2.6;
    public static final int SPEAR_DRAW_TICKS = 10;
    public static final double SPEAR_DRAG = 0.99;
    public static final double SPEAR_GRAVITY = 0.05;
    public static final double SPEAR_DAMAGE = 5.0;
    public static final double SPEAR_PATCH = 3.0;
    public static final int PIN_TICKS = 40;
    public static final int STUCK_TICKS = 30;
    public static final int MOST_FLIGHT_TICKS = 100;
    public static final double SPEAR_LENGTH = 1.75;

    public static final int MOST_SEARCH = 6000;
    public static final double SINK = 0.12;

    public static final int WHEEL_RADIUS = 84;
    public static final int WHEEL_HALF_W = 36;
    public static final int WHEEL_HALF_H = 11;

    private SandKitRules() {}

    public static int wheelPick(double dx, double dy) {
        // Squared lengths are compared so no square root is needed; offsets inside the dead zone
        // return -1 rather than an entry.
        if (dx * dx + dy * dy < WHEEL_DEAD * WHEEL_DEAD) return -1;
        // atan2(dx, -dy) measures clockwise from straight up, so up is 0°, right 90° and down
        // 180°, the same as wheelSpot.
        double a = Math.toDegrees(Math.atan2(dx, -dy));
        if (a < 0) a += 360;
        double each = 360.0 / WHEEL.length;
        // Adding half a sector centres each sector on its spot. With four entries each sector is
        // 90°, so a = 350 gives (395 % 360) / 90 = 0.39, sector 0, and a = 50 gives 95 / 90,
        // sector 1.
        int sector = (int) Math.floor(((a + each / 2.0) % 360.0) / each);
        return WHEEL[Math.max(0, Math.min(WHEEL.length - 1, sector))];
    }

    /**
     * Tests every pair of labels, each a box of halfW by halfH centred at radius times its
     * wheelSpot, and reports overlap when two boxes come within gap on both axes. With 84, 36 and
     * 11, adjacent spots are 84 apart on x and y, and 84 < 22 + gap needs gap > 62, so gaps up to
     * 62 report no overlap.
     */
    public static boolean wheelOverlaps(int radius, int halfW, int halfH, int gap) {
        for (int a = 0; a < WHEEL.length; a++) {
            for (int b = a + 1; b < WHEEL.length; b++) {
                double[] p = wheelSpot(a), q = wheelSpot(b);
                double dx = Math.abs(p[0] - q[0]) * radius, dy = Math.abs(p[1] - q[1]) * radius;
                if (dx < halfW * 2 + gap && dy < halfH * 2 + gap) return true;
            }
        }
        return false;
    }

    public static double[] wheelSpot(int n) {
        double a = Math.toRadians(n * (360.0 / WHEEL.length));
        return new double[] {Math.sin(a), -Math.cos(a)};
    }

    /**
     * The draw fraction is clamped to [0, 1] and speed rises with its square from 35% to full.
     * Drawn 5 gives f = 0.5 and 2.6 × (0.35 + 0.1625) ≈ 1.33, drawn 0 gives 0.91, and 10 or more
     * gives 2.6.
     */
    public static double spearSpeed(int drawn) {
        double f = Math.max(0, Math.min(1, drawn / (double) SPEAR_DRAW_TICKS));
        return SPEAR_SPEED * (0.35 + 0.65 * f * f);
    }

    public static double spearDamage(double scale) {
        // A scale below 1 never lowers damage; scale 2 gives 10.
        return SPEAR_DAMAGE * Math.max(1.0, scale);
    }

    /**
     * Advances the spear tick by tick and writes position then velocity into out, which needs at
     * least six slots; ticks of zero or less copy the inputs unchanged.
     */
    public static void spearAt(double x, double y, double z, double vx, double vy, double vz,
                               int ticks, double[] out) {
        for (int t = 0; t < ticks; t++) {
            x += vx; y += vy; z += vz;
            // Movement happens before drag, so the first tick travels the full launch velocity;
            // gravity is subtracted after drag on vy.
            vx *= SPEAR_DRAG; vy = vy * SPEAR_DRAG - SPEAR_GRAVITY; vz *= SPEAR_DRAG;
        }
        out[0] = x; out[1] = y; out[2] = z; out[3] = vx; out[4] = vy; out[5] = vz;
    }

    /**
     * until is exclusive: at now == until the pin has already ended.
     */
    public static boolean pinned(long until, long now) {
        return now < until;
    }

    /**
     * Rotates the horizontal offset by the yaw change since yaw0 and keeps height. A 90° change
     * turns (1, 0, 0) into (0, 0, 1).
     */
    public static void stuckOffset(double ox, double oy, double oz, float yaw0, float yaw, double[] out) {
        double a = Math.toRadians(yaw - yaw0), c = Math.cos(a), s = Math.sin(a);
        out[0] = ox * c - oz * s;
        out[1] = oy;
        out[2] = ox * s + oz * c;
    }

    /**
     * Maps elapsed time over the fade into 0..steps, with the fade floored at 0.001 to avoid
     * dividing by zero. t = 0.5, fade = 1, steps = 8 gives 4, and t >= fade gives steps.
     */
    public static int revealStep(double t, double fade, int steps) {
        if (t <= 0) return 0;
        return (int) Math.min(steps, Math.floor(t / Math.max(0.001, fade) * steps));
    }

    /**
     * at holds fractions of each grid axis and is scaled to cell units, and cell centres sit at
     * +0.5. The result lists indices within radius that are not in gone, nearest first, using
     * index (i * dims[1] + j) * dims[2] + k.
     */
    public static int[] patch(int[] dims, float[] at, double radius, java.util.BitSet gone) {
        double cx = at[0] * dims[0], cy = at[1] * dims[1], cz = at[2] * dims[2];
        java.util.List<long[]> found = new java.util.ArrayList<>();
        for (int i = 0; i < dims[0]; i++) for (int j = 0; j < dims[1]; j++) for (int k = 0; k < dims[2]; k++) {
            double dx = i + 0.5 - cx, dy = j + 0.5 - cy, dz = k + 0.5 - cz;
            double d2 = dx * dx + dy * dy + dz * dz;
            int idx = (i * dims[1] + j) * dims[2] + k;
            if (d2 <= radius * radius && !gone.get(idx))
                found.add(new long[] {Double.doubleToLongBits(d2), idx});
        }
        // The squared distance travels as raw long bits so one long[] carries both values;
        // List.sort is stable, so equal distances keep i, j, k order.
        found.sort((u, v) -> Double.compare(Double.longBitsToDouble(u[0]), Double.longBitsToDouble(v[0])));
        int[] out = new int[found.size()];
        for (int a = 0; a < out.length; a++) out[a] = (int) found.get(a)[1];
        return out;
    }

    /**
     * Breadth-first search that returns the first neighbour accepted by fits, testing up, north,
     * south, east, west and down in that order, and expands only through positions accepted by
     * through. start itself is never tested by fits, and null means the frontier emptied or the
     * cap was hit.
     */
    public static BlockPos nearestOpen(BlockPos start, Predicate<BlockPos> through,
                                       Predicate<BlockPos> fits, int most) {
        Direction[] ways = {Direction.UP, Direction.NORTH, Direction.SOUTH,
                Direction.EAST, Direction.WEST, Direction.DOWN};
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        // immutable() so the stored keys cannot change if start is a mutable position.
        open.add(start.immutable());
        seen.add(start.immutable());
        // The search stops once more than most positions have been recorded, bounding the work for
        // large open areas.
        while (!open.isEmpty() && seen.size() <= most) {
            BlockPos q = open.poll();
            for (Direction d : ways) {
                BlockPos n = q.relative(d);
                if (fits.test(n)) return n;
                if (through.test(n) && seen.add(n)) open.add(n);
            }
        }
        return null;
    }

    public static Vec3 strikePoint(Vec3 from, Vec3 motion, AABB box) {
        Vec3 to = from.add(motion);
        // A miss is retried against the box grown by 0.3 on every side, so near misses still count
        // as hits.
        var in = box.clip(from, to);
        if (in.isEmpty()) in = box.inflate(0.3).clip(from, to);
        // Zero motion would make normalize meaningless, so the sink direction becomes zero and the
        // hit point is returned as is.
        Vec3 dir = motion.lengthSqr() < 1.0e-8 ? Vec3.ZERO : motion.normalize();
        if (in.isPresent()) return in.get().add(dir.scale(SINK));
        // With no hit either way, the answer is the point of the box nearest from, found by
        // clamping each coordinate.
        double x = Math.max(box.minX, Math.min(box.maxX, from.x));
        double y = Math.max(box.minY, Math.min(box.maxY, from.y));
        double z = Math.max(box.minZ, Math.min(box.maxZ, from.z));
        return new Vec3(x, y, z);
    }
}
