/*
 * Maps hits on a worn pumpkin head onto a 0..16 cube in the head's upright frame, then turns them
 * into crater sizes and carving calls on a CarvingMask. A hit goes through spot, which converts
 * the shot with toLocal and dirLocal and traces it with onCube. When that ray misses, spot snaps
 * the hit point onto a face plane instead. crater sizes the dent for the hit kind, while blast
 * spreads random craters over the faces turned toward an explosion. fallsOff reads the mask
 * afterwards. Everything is static and stateless, and face numbers 0..5 run down, up, north,
 * south, west, east in both faceOf and blast.
 */
package dev.tomer.visceral.combat;

import dev.tomer.visceral.block.CarvingMask;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.WeaponType;

import java.util.function.DoubleSupplier;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Geometry for a pumpkin worn as a helmet. The head's damage lives in a {@link CarvingMask} over a 16^3
 * cube; this class maps world-space hits onto that cube in the head's own upright frame, sizes the
 * craters a hit or a blast leaves, and decides when the damaged head falls off.
 *
 * <p>All geometry is computed in the upright frame: the head's yaw about the vertical is stripped first
 * ({@link #dirLocal}), then positions are scaled so the cube spans 0..16 on each axis.
 */
public final class WornPumpkin {

    public static final String TAG = "VisceralPumpkinDamage";

    /** Shell fraction left (of 1.0) below which the head falls off. */
    public static final double FALLS_OFF_BELOW = 0.55;

    /** Share of a single face cut through at or above which the head falls off. */
    public static final double SIDE_GONE = 0.6;

    /** Half the worn head's edge length, in blocks. */
    public static final double HALF = 0.3125;

    /** The fraction of a shot's damage that reaches a worn pumpkin's shell. */
    public static final float CUSHION = 0.6F;

    /** Slack, as a multiple of the half edge, within which a ray still counts as reaching the head. */
    private static final double CORNER = 1.5;

    /** A spot on the head's cube: which face, and the 0..16 texture cell — both the mask's currency. */
    public record Spot(int face, double u, double v) {}

    /** A crater's radius (in texels) and depth (in layers). */
    public record Crater(double radius, int depth) {}

    private WornPumpkin() {}

    /** True once the head cannot stay on: any face cut through past {@link #SIDE_GONE}, or too little
     *  shell left overall. */
    public static boolean fallsOff(CarvingMask damage) {
        // Each face is checked before the overall shell, and the first face whose throughShare
        // reaches 0.6 ends the check; only if none does is shellLeft compared with 0.55.
        for (int f = 0; f < 6; f++) { if (damage.throughShare(f) >= SIDE_GONE) return true; } // a side is gone
        return damage.shellLeft() < FALLS_OFF_BELOW;
    }

    /** World point -> the head's own upright frame: 0..16 on each axis, {@code centre} the middle. */
    public static double[] toLocal(Vec3 p, Vec3 centre, float yawDegrees, double half) {
        double[] d = dirLocal(p.subtract(centre), yawDegrees);
        // k maps half blocks to 8 units so the cube's faces land on 0 and 16; with HALF = 0.3125,
        // k = 25.6, and a point 0.3125 blocks out along local x gives 8 + 8 = 16.
        double k = 8.0 / half;
        return new double[]{8.0 + d[0] * k, 8.0 + d[1] * k, 8.0 + d[2] * k};
    }

    /** Rotate a direction into the upright frame by {@code -yaw} about vertical, stripping the head's
     *  facing. */
    public static double[] dirLocal(Vec3 d, float yawDegrees) {
        float yaw = yawDegrees * (float) (Math.PI / 180.0);
        // The head's forward on the ground plane is (-sin yaw, cos yaw) and its right is (-cos
        // yaw, -sin yaw); local x is the offset along right, y passes through, and local z is
        // minus the offset along forward. At yaw 0, right is -x, so (1, 0, 0) becomes (-1, 0, 0).
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        double rx = -Mth.cos(yaw), rz = -Mth.sin(yaw);
        return new double[]{d.x * rx + d.z * rz, d.y, -(d.x * fx + d.z * fz)};
    }

    /** Resolve a hit to its cube cell: trace from the shooter along the shot to the cube; if the ray
     *  misses it, snap the hit point onto the face plane of its dominant axis. {@code origin} null → the
     *  trace starts two blocks back along {@code dir}. */
    public static Spot spot(Vec3 point, Vec3 dir, @Nullable Vec3 origin, Vec3 centre, float yaw, double half) {
        // With no origin the trace starts two blocks (51.2 units) behind the hit point, which for
        // a hit point near the head puts the start outside the cube.
        Vec3 from = origin != null ? origin : point.subtract(dir.normalize().scale(2.0));
        double[] o = toLocal(from, centre, yaw, half);
        // When an origin is given, a near-zero dir is replaced by the vector from the start to the
        // point, so the trace still heads toward where the shot landed.
        double[] d = dirLocal(dir.lengthSqr() < 1e-8 ? point.subtract(from) : dir, yaw);
        // onCube returns null both for a miss and for a start inside the cube, and both cases fall
        // through to the snap below.
        Spot met = onCube(o, d);
        if (met != null) return met;
        // Snap to the face plane (0 or 16) of the axis the point is furthest out along.
        double[] p = toLocal(point, centre, yaw, half);
        int best = 0; double most = -1;
        // The axis with the largest |p - 8| wins, and ties keep the lower axis since only a
        // strictly larger offset replaces it. Example: p = (20, 9, 3) gives offsets 12, 1, 5, so x
        // wins, the cell becomes (16, 9, 3) and faceOf(0, false) gives face 5.
        for (int a = 0; a < 3; a++) { double off = Math.abs(p[a] - 8.0); if (off > most) { most = off; best = a; } }
        double[] c = {clamp(p[0]), clamp(p[1]), clamp(p[2])}; c[best] = p[best] < 8.0 ? 0.0 : 16.0;   // snap to the plane
        return at(faceOf(best, p[best] < 8.0), c);
    }

    /** Slab-test the ray {@code o + t*d} against the 0..16 cube. Returns the entry face and cell, or
     *  {@code null} if the ray misses or starts inside the cube. */
    @Nullable
    public static Spot onCube(double[] o, double[] d) {
        // tNear tracks the latest entry over the three slabs and tFar the earliest exit; axis
        // records which slab last raised tNear, because that slab's plane is the face the ray
        // enters through.
        double tNear = -Double.MAX_VALUE, tFar = Double.MAX_VALUE; int axis = -1;
        for (int a = 0; a < 3; a++) {
            if (Math.abs(d[a]) < 1e-9) {  // parallel: a miss if outside this slab
                // Setting tNear to the maximum forces tNear > tFar at the final check, so the ray
                // is reported as a miss.
                if (o[a] < 0 || o[a] > 16) { tNear = Double.MAX_VALUE; }
                continue;
            }
            // With a negative d[a], t0 comes out larger than t1, hence the min and max below.
            double t0 = (0 - o[a]) / d[a], t1 = (16 - o[a]) / d[a];
            double lo = Math.min(t0, t1), hi = Math.max(t0, t1);
            if (lo > tNear) { tNear = lo; axis = a; }
            tFar = Math.min(tFar, hi);
        }
        // axis < 0 means every component was parallel, as with a zero direction; tNear < 0 means
        // the start lies past the entry plane, and tFar < 0 means the cube is behind the start.
        if (axis < 0 || tNear > tFar || tFar < 0 || tNear < 0) return null;
        double[] p = {o[0] + d[0] * tNear, o[1] + d[1] * tNear, o[2] + d[2] * tNear};  // entry point
        // Travelling toward +axis, the ray enters through the low face of that axis.
        return at(faceOf(axis, d[axis] > 0), p);
    }

    /** Undo the display's rotation {@code rot} on {@code v}, then mirror y and z. */
    public static Vec3 upright(Vec3 v, Quaterniond rot) {
        // The rotation is copied first because JOML's conjugate changes the quaternion it is
        // called on; for a unit quaternion the conjugate is the inverse rotation.
        Vector3d p = new Quaterniond(rot).conjugate()
            .transform(new Vector3d(v.x, v.y, v.z));
        // Negating y and z together amounts to a half turn about x.
        return new Vec3(p.x, -p.y, -p.z);
    }

    /** True if the ray passes within {@code half * CORNER} of the head centre. {@code dir} is expected
     *  to be a unit vector. */
    public static boolean rayReaches(Vec3 origin, Vec3 dir, Vec3 centre, double half) {
        Vec3 to = centre.subtract(origin);
        // Subtracting the component of to along dir leaves the perpendicular offset from the
        // centre to the ray's line; with HALF = 0.3125 the limit is 0.46875 blocks.
        return to.subtract(dir.scale(to.dot(dir))).length() <= half * CORNER;
    }

    /** The face a ray along {@code axis} enters through; {@code forward} means travelling toward +axis. */
    private static int faceOf(int axis, boolean forward) {
        switch (axis) {
            // Travelling +x enters through the x = 0 face, whose outward normal (-1, 0, 0) sits at
            // index 4 in blast's normals.
            case 0: return forward ? 4 : 5;   // X    -> WEST / EAST
            case 1: return forward ? 0 : 1;   // Y    -> DOWN / UP
            default: return forward ? 2 : 3;  // Z    -> NORTH / SOUTH
        }
    }

    /** The face's texture cell at a point on the cube. */
    private static Spot at(int face, double[] p) {
        double[] uv = CarvingMask.faceUv(face, p[0], p[1], p[2]);
        return new Spot(face, uv[0], uv[1]);
    }

    private static double clamp(double v) { return Math.max(0, Math.min(16.0, v)); }

    /** The crater a hit leaves, sized by the kind of hit, the weapon and the force. */
    public static Crater crater(HitKind kind, WeaponType weapon, double projectileSpeed, double force) {
        // Negative force counts as zero, so no radius falls below its branch's base value.
        double f = Math.max(0.0, force);
        // Branch order matters: a projectile at speed 90 or more is caught here before the
        // slow-projectile branch. Hitscan at force 10 gives radius min(4.5, 3.5) = 3.5 and depth
        // 3.
        if (kind == HitKind.HITSCAN || (kind == HitKind.PROJECTILE && projectileSpeed >= 90.0))
            return new Crater(Math.min(4.5, 2.0 + f * 0.15), 3);   // hitscan or fast projectile: full depth
        if (kind == HitKind.PROJECTILE || (kind == HitKind.MELEE && weapon == WeaponType.PIERCE))
            return new Crater(Math.min(4.0, 1.5 + f * 0.12), 3);   // slow projectile or thrust: narrow, full depth
        if (kind == HitKind.MELEE && (weapon == WeaponType.BLADE || weapon == WeaponType.CHOP))
            { int deep = (int) (1.0 + f / 3.5) + (weapon == WeaponType.CHOP ? 1 : 0);
              return new Crater(Math.min(6.0, 1.5 + f * 0.35), Math.min(3, deep)); }  // cut: a chop goes one deeper
        if (kind == HitKind.MELEE)                                       // other melee: wide, shallow
            return new Crater(Math.min(7.0, 1.5 + f * 0.35), Math.min(3, (int) (1.0 + f / 6.0)));
        // Every kind not handled above lands here; force 10 gives radius min(5.0, 4.0) = 4.0 and
        // depth 3.
        return new Crater(Math.min(5.0, 1.5 + f * 0.25), Math.min(3, (int) (1.0 + f / 5.0)));  // anything else
    }

    /**
     * Carve a blast into the head: every face that faces the blast well enough gets a few randomly placed
     * craters, more on faces that face it squarely and for stronger blasts.
     *
     * @param toward the blast's direction in the head's frame; a zero vector hits every face
     * @param force  the blast's strength
     * @return the value summed from the mask's {@code crater} calls
     */
    public static int blast(CarvingMask mask, double[] toward, double force,
                            DoubleSupplier random) {
        double len = Math.sqrt(toward[0] * toward[0] + toward[1] * toward[1] + toward[2] * toward[2]);
        int taken = 0;
        // Outward normals of the six faces (down, up, north, south, west, east).
        int[][] normals = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
        for (int f = 0; f < normals.length; f++) {
            int[] n = normals[f];
            // facing is the cosine between the face's outward normal and toward; a zero-length
            // toward cannot be normalised, so every face gets facing 1.
            double facing = len < 1e-6 ? 1.0 : (n[0] * toward[0] + n[1] * toward[1] + n[2] * toward[2]) / len;
            // A cosine below 0.25 is an angle of more than about 75.5 degrees.
            if (facing < 0.25) continue;              // facing away from the blast, untouched
            // Force 12 on a face turned squarely at the blast gives (int) min(5, 3.4) = 3 craters;
            // any face that passes the test gets at least one.
            int craters = (int) Math.min(5, 1 + force * facing / 5.0);
            for (int i = 0; i < craters; i++) {
                // Centres fall in [2, 14) on both axes, two cells in from each edge. Each crater
                // draws three values in the order u, v, seed, so a repeatable supplier reproduces
                // the same blast.
                double u = 2 + random.getAsDouble() * 12, v = 2 + random.getAsDouble() * 12;
                // Radius and depth depend only on force, not on facing; force 12 gives radius 3.44
                // and depth 2.
                taken += mask.crater(f, u, v,
                    Math.min(6.0, 2.0 + force * 0.12),                       // crater radius, in texels
                    (int) Math.min(3, 1 + force / 8.0),                      // crater depth
                    (long) (random.getAsDouble() * Long.MAX_VALUE));         // crater seed
            }
        }
        return taken;
    }
}
