/*
 * Moves a hit recorded relative to one anchor into another frame: it subtracts the source origin,
 * rotates by the relative turn, then adds the target origin. Standing gives the rotation
 * CarveEntry stores for a standing body.
 */
package dev.tomer.visceral.sync;

import dev.tomer.visceral.hit.BladeCut;
import dev.tomer.visceral.hit.HitInfo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Re-expresses a {@link HitInfo} from one frame (position and rotation) in another.
 */
public final class HitFrames {

    private HitFrames() {}

    /** Moves every point and direction of the hit from the {@code from} frame to the {@code to} frame. */
    public static HitInfo map(HitInfo h, Vector3d fromOrigin, Quaterniond fromTurn, Vector3d toOrigin, Quaterniond toTurn) {
        // Rotation taking the from frame onto the to frame.
        var m = new Quaterniond(toTurn).mul(new Quaterniond(fromTurn).conjugate()).normalize();
        var point = place(h.point(), fromOrigin, m, toOrigin);
        // The direction is only rotated, since it has no position; points, ray origin, cut path
        // and cut anchor are also translated.
        var dir = turn(h.direction(), m);
        // A missing ray origin stays null.
        var origin = h.rayOrigin() == null ? null : place(h.rayOrigin(), fromOrigin, m, toOrigin);
        var cut = h.cut();
        if (cut != null) {
            var bases = new ArrayList<Vec3>(cut.bases().size());
            var tips = new ArrayList<Vec3>(cut.tips().size());
            for (var b : cut.bases()) bases.add(place(b, fromOrigin, m, toOrigin));
            for (var t : cut.tips()) tips.add(place(t, fromOrigin, m, toOrigin));
            cut = cut.withPath(bases, tips).withAnchor(place(cut.anchor(), fromOrigin, m, toOrigin));
        }
        // Every non-geometric field is carried over unchanged.
        return new HitInfo(point, dir, origin, h.kind(), h.hint(), h.damage(), h.knockback(),
                h.projectileSpeed(), h.weapon(), h.burning(), cut, h.calibre(), h.woundSize());
    }

    private static Vec3 place(Vec3 p, Vector3d fromOrigin, Quaterniond m, Vector3d toOrigin) {
        var v = new Vector3d(p.x - fromOrigin.x, p.y - fromOrigin.y, p.z - fromOrigin.z);
        // JOML's transform rotates v in place, so the result is read back from v.
        m.transform(v);
        return new Vec3(v.x + toOrigin.x, v.y + toOrigin.y, v.z + toOrigin.z);
    }

    private static Vec3 turn(Vec3 d, Quaterniond m) {
        var v = m.transform(new Vector3d(d.x, d.y, d.z));
        return new Vec3(v.x, v.y, v.z);
    }

    /** A standing body's rotation: about the vertical by its yaw, negated to match Minecraft's yaw. */
    public static Quaterniond standing(float yawDegrees) {
        return new Quaterniond().rotateY(Math.toRadians(-yawDegrees));
    }
}
