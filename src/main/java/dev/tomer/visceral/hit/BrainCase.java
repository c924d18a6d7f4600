/*
 * Decides whether a hit on a living entity got into its brain case, modelled as two boxes in a
 * head-aligned frame. skullOf builds that frame from the head yaw and the largest head box, or
 * from the bounding box for a humanoid with no boxes. Skull.local maps world points into
 * coordinates where the skull's surface lies at ±1. reached then either samples a followed blade's
 * swept strip against a cut depth (cutReaches) or runs a slab test of the hit's line
 * (lineReaches), and answers true whenever there is no skull, hit point or usable direction.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.NeckCuts;
import dev.tomer.visceral.size.BodySize;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The brain case — the vault and the brainstem — as two boxes fixed in the head's
 * {@code (side, up, face)} frame and scaled by the head's own size. {@link #reached} tells
 * whether a hit got into it: along the whole wound for a followed edged swing, along a line
 * for anything else.
 */
public final class BrainCase {

    /** Vault and stem, as fractions of the skull's half-extents, on the face's frame. */
    static final double[] VAULT = {-0.78, 0.78, -0.15, 0.80, -0.80, 0.75};
    /**
     * Both arrays are laid out as {minX,maxX,minY,maxY,minZ,maxZ} in Skull.local units, so ±1 is
     * the skull's surface; the vault spans upward from -0.15 and the stem sits below it, down to
     * -0.60.
     */
    static final double[] STEM = {-0.55, 0.55, -0.60, -0.15, -0.80, 0.20};

    private BrainCase() {
    }

    /** A head as an oriented box: its frame, centre, and the extent of its local axes, nothing more. */
    public record Skull(Vec3 center, Vec3 side, Vec3 up, Vec3 face, Vec3 half) {

        /**
         * Projects onto the three axes and divides by the half-extents, which needs side, up and
         * face to be unit length and at right angles, as skullOf builds them.
         */
        Vec3 local(Vec3 p) {
            Vec3 v = p.subtract(center);
            return new Vec3(v.dot(side) / half.x, v.dot(up) / half.y, v.dot(face) / half.z);
        }

        /**
         * The same linear map without the centre shift, so a ray parameter t means the same along
         * the line before and after the map.
         */
        Vec3 localDir(Vec3 d) {
            return new Vec3(d.dot(side) / half.x, d.dot(up) / half.y, d.dot(face) / half.z);
        }

        /** Distance to the nearest face of the skull, in blocks: 0 at the surface, positive inside it. */
        double depth(Vec3 local) {
            // Each axis's distance to its nearer face is turned back into blocks and the smallest
            // wins: half (0.25,0.25,0.25) and local (0.5,0,0) give 0.125. A point outside on any
            // axis gives a negative value.
            double d = Math.min(Math.min((1.0 - Math.abs(local.x)) * half.x,
                    (1.0 - Math.abs(local.y)) * half.y),
                    (1.0 - Math.abs(local.z)) * half.z);
            return d;
        }
    }

    /**
     * Whether a hit reached the brain case. An animated, followed melee cut that is not a bruise
     * is traced along its wound up to the depth the blow can cut; other hits are traced as a line
     * through the hit point. Answers {@code true} when there is no skull, no hit point or no
     * direction to test.
     */
    public static boolean reached(LivingEntity target, HitInfo hit) {
        Skull skull = skullOf(target);
        if (skull == null || hit.point() == null) {
            return true;
        }
        BladeCut cut = hit.cut();
        if (hit.kind() == HitKind.MELEE && cut != null && cut.followed()
                && cut.animated() && cut.kind() != BladeCut.Kind.BRUISE) {
            float depth = NeckCuts.depth(hit.damage(), target.getMaxHealth(), cut.heavy(),
                    hit.weapon() == WeaponType.CHOP, cut.clean(), cut.power());
            // The cut depth is in sixteenths of a block, scaled by the mob's size with the scale
            // floored at 0.1: depth 8 at scale 1 gives 0.5 blocks. A depth at or past the
            // threshold becomes Double.MAX_VALUE, so any wound point inside the vault or stem
            // counts.
            double voxels = depth >= 1.7014117E38f ? Double.MAX_VALUE
                    : depth / 16.0 * Math.max(0.1, target.getScale() * BodySize.scale(target));
            return cutReaches(skull, cut, voxels);
        }
        Vec3 dir = hit.direction();
        // Only shots keep their own direction; any other hit, or a shot with a near-zero one, uses
        // the line from rayOrigin to the hit point when there is one, and otherwise keeps
        // hit.direction().
        if ((hit.kind() == HitKind.PROJECTILE || hit.kind() == HitKind.HITSCAN) && dir != null && dir.lengthSqr() > 1e-8) {
            // shots and hitscans keep their own travel direction
        } else if (hit.rayOrigin() != null && hit.point().distanceToSqr(hit.rayOrigin()) > 1e-8) {
            dir = hit.point().subtract(hit.rayOrigin());
        }
        if (dir == null || dir.lengthSqr() < 1e-8) {
            return true;
        }
        Vec3 unit = dir.normalize();
        return lineReaches(skull, hit.point().subtract(unit.scale(4.0)), unit);
    }

    /** Whether a ray crossed the vault or the stem — the question a bullet or a shaft answers. */
    public static boolean lineReaches(Skull skull, Vec3 origin, Vec3 dir) {
        Vec3 o = skull.local(origin);
        Vec3 d = skull.localDir(dir);
        return crosses(o, d, VAULT) || crosses(o, d, STEM);
    }

    /**
     * Whether any point of a swing's wound lies in the vault or the stem no deeper than
     * {@code voxels}, a depth in blocks. The strip is sampled along the wound and across the
     * edge from base to tip.
     */
    public static boolean cutReaches(Skull skull, BladeCut cut, double voxels) {
        List<Vec3> bases = cut.bases();
        List<Vec3> tips = cut.tips();
        int points = 10;
        // bases and tips are parallel lists indexed alike, so tips must be at least as long as
        // bases; fewer than two bases leaves no segment and the answer is false.
        for (int chain = 0; chain + 1 < bases.size(); chain++) {
            for (int p = 0; p <= points; p++) {
                double t = (double) p / points;
                Vec3 base = bases.get(chain).lerp(bases.get(chain + 1), t);
                Vec3 tip = tips.get(chain).lerp(tips.get(chain + 1), t);
                // Each segment is sampled at 11 steps along the wound and 21 from base to tip; the
                // ends that neighbouring segments share are tested twice.
                for (int e = 0; e <= points * 2; e++) {
                    Vec3 l = skull.local(base.lerp(tip, (double) e / (points * 2)));
                    if ((inside(l, VAULT) || inside(l, STEM)) && skull.depth(l) <= voxels) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean inside(Vec3 l, double[] b) {
        return l.x >= b[0] && l.x <= b[1] && l.y >= b[2] && l.y <= b[3] && l.z >= b[4] && l.z <= b[5];
    }

    /** Slab test of a ray against an axis-aligned box given as {minX,maxX,minY,maxY,minZ,maxZ}. */
    private static boolean crosses(Vec3 o, Vec3 d, double[] b) {
        double near = -Double.MAX_VALUE;
        double far = Double.MAX_VALUE;
        double[] os = {o.x, o.y, o.z};
        double[] ds = {d.x, d.y, d.z};
        for (int a = 0; a < 3; a++) {
            double lo = b[a * 2];
            double hi = b[a * 2 + 1];
            // A ray parallel to this slab can only meet the box if its origin already lies between
            // the slab's two planes.
            if (Math.abs(ds[a]) < 1e-12) {
                if (os[a] < lo || os[a] > hi) {
                    return false;
                }
                continue;
            }
            double t1 = (lo - os[a]) / ds[a];
            double t2 = (hi - os[a]) / ds[a];
            // No t ≥ 0 limit is applied, so the whole line is tested in both directions. For o =
            // (0,0,-3) and d = (0,0,1) against VAULT, x and y are parallel and in range, and z
            // gives t from 2.2 to 3.75, so the line crosses.
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
            if (near > far) {
                return false;
            }
        }
        return true;
    }

    /**
     * The head as this mob presents it: the largest head box when there are boxes, a box taken
     * from the bounding height for a humanoid with no boxes, else {@code null}. A lying body
     * gives {@code null}.
     */
    @Nullable
    static Skull skullOf(LivingEntity e) {
        if (HitShapes.lying(e)) {
            return null;
        }
        // Head yaw is converted to radians, and the face axis stays horizontal, so head pitch
        // never tilts the skull frame.
        float yr = e.getYHeadRot() * 0.017453292F;
        Vec3 face = new Vec3(-Mth.sin(yr), 0.0, Mth.cos(yr));
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        Vec3 side = face.cross(up).normalize();
        List<HitShapes.WorldBox> boxes = HitShapes.boxes(e);
        HitShapes.WorldBox head = null;
        if (boxes != null) {
            for (HitShapes.WorldBox b : boxes) {
                if (b.region() == BodyRegion.HEAD && (head == null || volume(b) > volume(head))) {
                    head = b;
                }
            }
        }
        if (head != null) {
            return of(head.center(), head.half(), head.rot(), side, up, face);
        }
        // A mob that has boxes but no head box gets null even when it is humanoid. Only a mob with
        // no box list gets a cube whose top is flush with the bounding box, its edge a fixed
        // fraction of the bounding height.
        if (boxes == null && BodyRegion.isHumanoid(e)) {
            double h = e.getBbHeight() * 0.256;
            Vec3 c = e.position().add(0, e.getBbHeight() - h * 0.5, 0);
            return new Skull(c, side, up, face, new Vec3(h * 0.5, h * 0.5, h * 0.5));
        }
        return null;
    }

    /** Extent of an oriented box along the three local axes it was given. */
    static Skull of(org.joml.Vector3d center, org.joml.Vector3d half, org.joml.Quaterniond rot,
                            Vec3 side, Vec3 up, Vec3 face) {
        // The rotation is copied before normalising, so the box's own quaternion is left
        // unchanged.
        org.joml.Quaterniond q = new org.joml.Quaterniond(rot).normalize();
        org.joml.Vector3d ax = q.transform(new org.joml.Vector3d(1, 0, 0));
        org.joml.Vector3d ay = q.transform(new org.joml.Vector3d(0, 1, 0));
        org.joml.Vector3d az = q.transform(new org.joml.Vector3d(0, 0, 1));
        Vec3[] axes = {side, up, face};
        double[] reach = new double[3];
        for (int i = 0; i < 3; i++) {
            Vec3 a = axes[i];
            // Each frame axis gets the half-width of the rotated box's shadow on it, so the Skull
            // box encloses the oriented box. A 45° turn about y with half 0.2 gives about 0.283
            // sideways. The 0.001 floor keeps local from dividing by zero.
            reach[i] = Math.max(0.001,
                    Math.abs(a.x * ax.x + a.y * ax.y + a.z * ax.z) * half.x
                    + Math.abs(a.x * ay.x + a.y * ay.y + a.z * ay.z) * half.y
                    + Math.abs(a.x * az.x + a.y * az.y + a.z * az.z) * half.z);
        }
        return new Skull(new Vec3(center.x, center.y, center.z), side, up, face,
                new Vec3(reach[0], reach[1], reach[2]));
    }

    private static double volume(HitShapes.WorldBox b) {
        // An eighth of the real volume, which is enough for comparing boxes.
        return b.half().x * b.half().y * b.half().z;
    }
}
