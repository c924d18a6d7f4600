/*
 * Carries one replayable cut and moves it over the network: the three factories fill the anchor
 * for a world hit, a standing body or a bone, write and read form the wire format, and finite
 * screens decoded values before use. A world entry has a zero anchor and an identity rotation, and
 * those floats are not sent. Read rebuilds such an entry through world, keeping the killing flag
 * from the buffer while the anchor comes back as identity.
 */
package dev.tomer.visceral.sync;

import dev.tomer.visceral.hit.BladeCut;
import dev.tomer.visceral.hit.HitInfo;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * One cut to replay on a body: the hit, its random seed and gore, and the frame it is anchored
 * in. {@code ax..az} and {@code qx..qw} are the anchor position and rotation of that frame.
 */
public record CarveEntry(HitInfo hit, int seed, byte gore, boolean killing, int bone,
                         float ax, float ay, float az, float qx, float qy, float qz, float qw) {

    /** {@code bone} for a hit in world space; no anchor is sent. */
    public static final int WORLD = -1;

    /** {@code bone} for a hit on a standing body, anchored at its position and yaw. */
    public static final int STANDING = -2;

    /** Screening bounds for values received from the network. */
    static final float MAX_KNOCKBACK = 20.0F;
    static final float MAX_SPEED = 200.0F;
    /** Largest distance of a cut point from the hit point. */
    static final double MAX_CUT_REACH = 8.0;

    /** An entry for a hit in world space. */
    public static CarveEntry world(HitInfo hit, int seed, byte gore, boolean killing) {
        // A zero anchor with w = 1 is the identity rotation, so anchorRot normalizes cleanly and
        // finite's unit check passes.
        return new CarveEntry(hit, seed, gore, killing, WORLD, 0f, 0f, 0f, 0f, 0f, 0f, 1f);
    }

    /** An entry at a standing body, frame being where it stood. */
    public static CarveEntry standing(HitInfo hit, int seed, byte gore, double ox, double oy, double oz, float yaw) {
        // Standing entries are always marked killing; the yaw becomes a rotation about the
        // vertical axis.
        var r = HitFrames.standing(yaw);
        return new CarveEntry(hit, seed, gore, true, STANDING, (float) ox, (float) oy, (float) oz,
                (float) r.x, (float) r.y, (float) r.z, (float) r.w);
    }

    /** An entry anchored on a bone, with the anchor position and rotation of that bone. */
    public static CarveEntry onPart(HitInfo hit, int seed, byte gore, int bone, Vector3d anchor, Quaterniond rot) {
        // Bone entries are never marked killing; anchor and rotation are narrowed to float.
        return new CarveEntry(hit, seed, gore, false, bone, (float) anchor.x, (float) anchor.y, (float) anchor.z,
                (float) rot.x, (float) rot.y, (float) rot.z, (float) rot.w);
    }

    public Vector3d anchor() { return new Vector3d(ax, ay, az); }

    /**
     * Normalized on every call, since after float narrowing and transit the quaternion is only
     * near unit length.
     */
    public Quaterniond anchorRot() { return new Quaterniond(qx, qy, qz, qw).normalize(); }

    /** Whether every value is finite and within the screening bounds. */
    public boolean finite() {
        var h = hit;
        // Components are summed before the test: the sum is non-finite if any component is NaN or
        // infinite, and can also overflow for very large finite values. A missing ray origin is
        // allowed.
        boolean v = Double.isFinite(h.point().x + h.point().y + h.point().z)
                && Double.isFinite(h.direction().x + h.direction().y + h.direction().z)
                && (h.rayOrigin() == null || Double.isFinite(h.rayOrigin().x + h.rayOrigin().y + h.rayOrigin().z));
        return v
                && Float.isFinite(h.damage())
                && Float.isFinite(ax + ay + az + qx + qy + qz + qw)
                // The rotation must be close to a unit quaternion.
                && Math.abs(qx * qx + qy * qy + qz * qz + qw * qw - 1f) < 0.1f
                && Float.isFinite(h.knockback()) && Math.abs(h.knockback()) <= MAX_KNOCKBACK
                && Float.isFinite(h.projectileSpeed()) && h.projectileSpeed() >= 0f && h.projectileSpeed() <= MAX_SPEED
                // Every cut point must lie near the hit.
                && (h.cut() == null || saneCut(h.cut(), h.point()));
    }

    static boolean saneCut(BladeCut cut, Vec3 at) {
        // Rejects mismatched base and tip counts, more than eight segments, a non-finite clean or
        // power, or an anchor out of reach, before looking at any point.
        if (cut.bases().size() != cut.tips().size() || cut.bases().size() > 8
                || !Float.isFinite(cut.clean()) || !Float.isFinite(cut.power()) || !near(cut.anchor(), at)) {
            return false;
        }
        for (int i = 0; i < cut.bases().size(); i++) {
            if (!near(cut.bases().get(i), at) || !near(cut.tips().get(i), at)) return false;
        }
        return true;
    }

    /** Finite and within {@link #MAX_CUT_REACH} of {@code at}. */
    private static boolean near(Vec3 p, Vec3 at) {
        // Null points fail. Reach is compared squared against 64 to avoid a square root: a point
        // at offset (8, 0, 0) from the hit passes, while (8, 0.1, 0) gives 64.01 and fails.
        return p != null
                && Double.isFinite(p.x + p.y + p.z)
                && p.distanceToSqr(at) <= MAX_CUT_REACH * MAX_CUT_REACH;
    }

    public void write(FriendlyByteBuf buf) {
        hit.write(buf);
        buf.writeInt(seed);
        buf.writeByte(gore);
        buf.writeBoolean(killing);
        // Offset so WORLD and STANDING encode as non-negative varints.
        buf.writeVarInt(bone + 2);
        // The seven anchor floats follow for every bone but WORLD, STANDING included.
        if (bone != WORLD) {
            buf.writeFloat(ax);
            buf.writeFloat(ay);
            buf.writeFloat(az);
            buf.writeFloat(qx);
            buf.writeFloat(qy);
            buf.writeFloat(qz);
            buf.writeFloat(qw);
        }
    }

    public static CarveEntry read(FriendlyByteBuf buf) {
        // Read order must mirror write exactly; a mismatch shifts every later field in the buffer.
        var hit = HitInfo.read(buf);
        int seed = buf.readInt();
        byte gore = buf.readByte();
        boolean killing = buf.readBoolean();
        // Undoes the +2 offset; any decoded value other than WORLD goes on to read seven anchor
        // floats.
        int bone = buf.readVarInt() - 2;
        if (bone == WORLD) return world(hit, seed, gore, killing);
        return new CarveEntry(hit, seed, gore, killing, bone,
                buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat());
    }
}
