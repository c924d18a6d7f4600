/*
 * Converts between model part fields and JOML matrices. localMatrix and poseMatrix build a local
 * transform, writeFields breaks a matrix back into position, Euler angles and scale, and blend
 * interpolates between two transforms. rotationOf and eulerZYX are the shared steps of that
 * breakdown. They use the same ZYX order as the builders, so building a matrix and writing it back
 * recovers the angles outside gimbal lock.
 */
package dev.tomer.visceral.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Transform math for model parts. Nothing here reads static state.
 *
 * <p>Rotation order is {@code Rz * Ry * Rx * v}. A part position is in 1/16 block
 * units, so it is that value over 16 in a matrix.
 */
public final class PoseMath {
    private PoseMath() {}

    /** Writes this part's local transform into {@code dest} and returns it. */
    public static Matrix4f localMatrix(ModelPart part, Matrix4f dest) {
        // translation() resets dest first, so anything it held is overwritten; a part at x 8
        // becomes 0.5 blocks. Rotation and scale are skipped when they are at identity.
        dest.translation(part.x / 16f, part.y / 16f, part.z / 16f);
        if (part.xRot != 0 || part.yRot != 0 || part.zRot != 0) {
            dest.rotate(new Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot));
        }
        if (part.xScale != 1 || part.yScale != 1 || part.zScale != 1) {
            dest.scale(part.xScale, part.yScale, part.zScale);
        }
        return dest;
    }

    /** Builds a local transform from a vanilla {@link PartPose}. */
    public static Matrix4f poseMatrix(PartPose pose, Matrix4f dest) {
        dest.translation(pose.x / 16f, pose.y / 16f, pose.z / 16f);
        // Unlike localMatrix, the rotation is always applied and no scale is set.
        return dest.rotate(new Quaternionf().rotationZYX(pose.zRot, pose.yRot, pose.xRot));
    }

    /**
     * Writes a local matrix back onto a part's position, rotation (as Euler angles)
     * and scale.
     */
    public static void writeFields(ModelPart part, Matrix4f m) {
        org.joml.Vector3f t = m.getTranslation(new org.joml.Vector3f());
        org.joml.Vector3f s = m.getScale(new org.joml.Vector3f());
        Quaternionf q = rotationOf(m, new Quaternionf());

        // A reflected matrix keeps its mirror as a negative x scale.
        if (new org.joml.Matrix3f(m).determinant() < 0f) s.x = -s.x;

        org.joml.Vector3f euler = eulerZYX(q);

        part.x = t.x * 16f;
        part.y = t.y * 16f;
        part.z = t.z * 16f;
        part.xRot = euler.x;
        part.yRot = euler.y;
        part.zRot = euler.z;
        // nearOne snaps scales within 0.001 of one to exactly one, so rounding left by the
        // breakdown, such as 0.9997, is not written back and then applied by localMatrix.
        part.xScale = nearOne(s.x);
        part.yScale = nearOne(s.y);
        part.zScale = nearOne(s.z);
    }

    /** Angles for {@code Rz(z)*Ry(y)*Rx(x)}, the inverse of {@link Quaternionf#rotationZYX}. */
    public static org.joml.Vector3f eulerZYX(Quaternionf q) {
        org.joml.Matrix3f r = q.get(new org.joml.Matrix3f());
        // For R = Rz*Ry*Rx, JOML's m02 (column 0, row 2) equals -sin(y), so negating it gives
        // sin(y); m12 and m22 hold cos(y)·sin(x) and cos(y)·cos(x), and m01 and m00 hold
        // sin(z)·cos(y) and cos(z)·cos(y).
        float sy = -r.m02;
        // Below the threshold cos(y) is far enough from zero for both atan2 pairs to be well
        // defined; y of 30 degrees gives sy 0.5 and takes this branch.
        if (Math.abs(sy) < 0.99999f) {
            float y = (float) Math.asin(sy);
            float x = (float) Math.atan2(r.m12, r.m22);
            float z = (float) Math.atan2(r.m01, r.m00);
            return new org.joml.Vector3f(x, y, z);
        }
        // Gimbal lock: y is at its pole and z is no longer a separate axis,
        // so it is folded into x.
        float y = (sy > 0f) ? (float) (Math.PI / 2) : (float) (-Math.PI / 2);
        float x = (float) Math.atan2(-r.m21, r.m11);
        return new org.joml.Vector3f(x, y, 0f);
    }

    private static float nearOne(float v) {
        return Math.abs(v - 1f) < 0.001f ? 1f : v;
    }

    /**
     * The rotation part of a transform, taken from its normalized columns so that
     * scale does not leak into it. A degenerate matrix gives the identity.
     */
    public static Quaternionf rotationOf(Matrix4f m, Quaternionf dest) {
        org.joml.Matrix3f r = new org.joml.Matrix3f(m);
        org.joml.Vector3f c0 = r.getColumn(0, new org.joml.Vector3f());
        org.joml.Vector3f c1 = r.getColumn(1, new org.joml.Vector3f());
        org.joml.Vector3f c2 = r.getColumn(2, new org.joml.Vector3f());
        float l0 = c0.length(), l1 = c1.length(), l2 = c2.length();
        // A column of near-zero length means the basis has collapsed and holds no rotation to
        // extract.
        if (l0 < 1e-6f || l1 < 1e-6f || l2 < 1e-6f) return dest.identity();

        c0.div(l0);
        c1.div(l1);
        c2.div(l2);
        // A reflected basis is flipped back to a proper rotation before conversion.
        if (new org.joml.Vector3f(c0).cross(c1).dot(c2) < 0f) c0.negate();
        r.setColumn(0, c0).setColumn(1, c1).setColumn(2, c2);
        return r.getNormalizedRotation(dest);
    }

    /** Blends two transforms: rotation slerped, translation and scale linear. */
    public static Matrix4f blend(Matrix4f from, Matrix4f to, float t, Matrix4f dest) {
        org.joml.Vector3f ta = from.getTranslation(new org.joml.Vector3f());
        org.joml.Vector3f tb = to.getTranslation(new org.joml.Vector3f());
        org.joml.Vector3f sa = from.getScale(new org.joml.Vector3f());
        org.joml.Vector3f sb = to.getScale(new org.joml.Vector3f());
        // A reflected matrix keeps its mirror as a negative x scale, as in writeFields.
        if (new org.joml.Matrix3f(from).determinant() < 0f) sa.x = -sa.x;
        if (new org.joml.Matrix3f(to).determinant() < 0f) sb.x = -sb.x;
        Quaternionf qa = rotationOf(from, new Quaternionf());
        Quaternionf qb = rotationOf(to, new Quaternionf());
        // dest is fully overwritten. t 0 gives from's parts and t 1 gives to's; translations 0 and
        // 2 blend to 0.5 at t 0.25.
        return dest.translationRotateScale(ta.lerp(tb, t), qa.slerp(qb, t), sa.lerp(sb, t));
    }
}
