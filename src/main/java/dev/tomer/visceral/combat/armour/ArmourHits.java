/*
 * Places a blow on the armour of the body it struck. The body is the set of part boxes HitShapes
 * gives (the man shape for a standing player or humanoid that has none), less lost limbs. A
 * spot is read in the ArmourCells frame of its box: x to the body's left, y down the part and z from
 * front (negative) to back, each -1..1 across the box, so the cell, face and in-face u/v follow from
 * ArmourCells. The outward normal and the point are kept in the world. locate snaps a point onto the
 * nearest box, moving a point inside it back along the blow's line to where the line came in; back
 * steps along the line to the shell a plate stands on at a given depth off the body; grazed traces
 * boxes grown by a margin; onBox meets one box on a line from outside.
 */
package dev.tomer.visceral.combat.armour;

import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.hit.StrongHitMath;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Where on a body's armour a blow lands. */
public final class ArmourHits {
    private ArmourHits() {}

    /**
     * A spot on one part box: its world point and outward normal, its point in the box's armour
     * frame ({@code n}, each axis -1..1) and the face it lies on (0/1 x, 2/3 y, 4/5 z).
     */
    public record Located(HitShapes.WorldBox box, Vec3 point, Vec3 normal, Vec3 n, int face) {
        public BodyRegion region() { return box.region(); }

        /** The box's half-extents in blocks. */
        public Vector3d half() { return box.half(); }

        public float[] uv() { return ArmourCells.uvOf(face, n.x, n.y, n.z); }

        /** The half-extents, in blocks, along the face's u and v. */
        public double[] halfUv() { return ArmourCells.halfUv(face, box.half().x, box.half().y, box.half().z); }
    }

    /** The body's part boxes, less lost limbs; empty when it has none. A lying body is never given the upright man shape. */
    public static List<HitShapes.WorldBox> boxesOf(LivingEntity e) {
        List<HitShapes.WorldBox> boxes = HitShapes.boxes(e);
        if ((boxes == null || boxes.isEmpty()) && !HitShapes.lying(e) && (e instanceof Player || BodyRegion.isHumanoid(e))) {
            boxes = HitShapes.manShape(e);
        }
        if (boxes == null) return List.of();
        int lost = Combat.lostLimbs(e);
        return (lost & 0xf) == 0 ? boxes : boxes.stream().filter(b -> (lost & b.region().bit()) == 0).toList();
    }

    /**
     * The spot a point stands for on the nearest box, or null where the body has no box.
     *
     * @param origin where the blow came from, used for its line when no line is given
     * @param line the blow's direction, or null
     * @param head whether only the head's boxes count
     */
    @Nullable
    public static Located locate(LivingEntity target, Vec3 point, @Nullable Vec3 origin, @Nullable Vec3 line, boolean head) {
        HitShapes.WorldBox best = null;
        double bestD = Double.POSITIVE_INFINITY;
        for (HitShapes.WorldBox b : boxesOf(target)) {
            if (head && b.region() != BodyRegion.HEAD) continue;
            double d = HitShapes.distanceTo(List.of(b), point, b.region());
            // On a tie, such as a point inside two boxes, the earlier box wins.
            if (d < bestD) {
                bestD = d;
                best = b;
            }
        }
        if (best == null) return null;
        Vec3 way = line != null ? line : origin != null ? point.subtract(origin) : null;
        Vec3 p = point;
        if (bestD == 0 && way != null && way.lengthSqr() > 1.0E-12) {
            // A point inside the box goes back against the line to the face it came in through.
            double[] span = StrongHitMath.span(best.center(), best.half(), best.rot(), vec(point), vec(way.normalize().scale(-1)));
            if (span != null) p = point.subtract(way.normalize().scale(Math.max(0, span[1])));
        }
        return at(best, p, true);
    }

    /** The spot where the line, stepped back from the entry, meets the shell {@code depth} off the body. */
    public static Located back(Located entry, Vec3 line, double depth) {
        HitShapes.WorldBox b = entry.box();
        Vector3d grown = new Vector3d(b.half()).add(depth, depth, depth);
        Vec3 d = line.normalize().scale(-1);
        double[] span = StrongHitMath.span(b.center(), grown, b.rot(), vec(entry.point()), vec(d));
        // The entry lies inside the grown box, so the far end of the span is where the line leaves it.
        double t = span == null ? depth : Math.max(0, span[1]);
        return at(b, entry.point().add(d.scale(t)), false);
    }

    /** The spot a line meets on the boxes grown by {@code grow}, read on the box it grazed; null on a miss. */
    @Nullable
    public static Located grazed(List<HitShapes.WorldBox> parts, Vec3 origin, Vec3 line, double reach, double grow,
                                 boolean noHead) {
        HitShapes.Hit hit = HitShapes.trace(HitShapes.grown(parts, grow), origin, line, reach, noHead);
        if (hit == null) return null;
        HitShapes.WorldBox best = null;
        double bestD = Double.POSITIVE_INFINITY;
        for (HitShapes.WorldBox b : parts) {
            double d = b.region() == hit.region() ? HitShapes.distanceTo(List.of(b), hit.point(), b.region()) : Double.POSITIVE_INFINITY;
            if (d < bestD) {
                bestD = d;
                best = b;
            }
        }
        return best == null ? null : at(best, hit.point(), false);
    }

    /** The spot where a line from {@code from} along {@code dir} meets the box, or the nearest face from inside it. */
    public static Located onBox(HitShapes.WorldBox box, Vec3 from, Vec3 dir) {
        double[] span = StrongHitMath.span(box.center(), box.half(), box.rot(), vec(from), vec(dir));
        double t = span == null ? 0 : Math.max(0, span[0]);
        return at(box, from.add(dir.scale(t)), true);
    }

    /**
     * The spot a world point gives on a box. The face is the axis the point stands out along
     * most; the armour frame is clamped to the box, with the face's axis on its face. A snapped
     * spot also moves the point onto that face.
     */
    static Located at(HitShapes.WorldBox b, Vec3 p, boolean snap) {
        Vector3d h = b.half();
        Vector3d l = new Quaterniond(b.rot()).conjugate().transform(vec(p).sub(b.center()));
        // The box frame has y up and z forward; the armour frame has y down and z backward.
        double[] n = {l.x / h.x, -l.y / h.y, -l.z / h.z};
        int face = ArmourCells.faceOf(n[0], n[1], n[2]);
        for (int a = 0; a < 3; a++) n[a] = Math.max(-1, Math.min(1, n[a]));
        n[face / 2] = face % 2 == 0 ? -1 : 1;
        double[] out = new double[3];
        out[face / 2] = n[face / 2];
        Vector3d normal = b.rot().transform(new Vector3d(out[0], -out[1], -out[2]), new Vector3d());
        Vec3 point = p;
        if (snap) {
            Vector3d s = b.rot().transform(new Vector3d(n[0] * h.x, -n[1] * h.y, -n[2] * h.z), new Vector3d()).add(b.center());
            point = new Vec3(s.x, s.y, s.z);
        }
        return new Located(b, point, new Vec3(normal.x, normal.y, normal.z), new Vec3(n[0], n[1], n[2]), face);
    }

    private static Vector3d vec(Vec3 v) {
        return new Vector3d(v.x, v.y, v.z);
    }
}
