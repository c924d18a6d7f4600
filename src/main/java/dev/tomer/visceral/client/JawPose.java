/*
 * Pose maths for an opening jaw, in two forms: lower, upper and turned derive matrices from a head
 * matrix in block units, while lean and openFields edit ModelPart fields directly in pixel units.
 * Every lunge passes through shareOf and pushes the head back along its local z by four pixels per
 * unit of lunge; upper then turns the head open about the hinge from hinge, the same point
 * openFields uses in pixels. lean moves the upper body about a hip 12 pixels below the body pivot.
 */
package dev.tomer.visceral.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Pose maths for an opening jaw: the head pushed forward by a lunge, the upper head turned open
 * about the jaw hinge, and the upper body leaned forward about the hip.
 */
public final class JawPose {
    private JawPose() {}

    /** The jaw hinge, in block units relative to the head. */
    static Vector3f hinge() {
        // 3 pixels up and 4 back from the head pivot, given in block units (sixteenths).
        return new Vector3f(0.0f, -3.0f / 16.0f, 4.0f / 16.0f);
    }

    public static Matrix4f lower(Matrix4f head, double lunge, Matrix4f dest) {
        // A lunge of 1 moves 4 pixels, a quarter block, along -z; the clamp caps it at 3.25, 13
        // pixels.
        return dest.set(head).translate(0.0f, 0.0f,
                (float) (-4.0 * shareOf(lunge) / 16.0));
    }

    public static Matrix4f upper(Matrix4f lower, double angle, Matrix4f dest) {
        var hinge = hinge();
        // Translate to the hinge, rotate, translate back: the head turns about the hinge, not its
        // own pivot.
        return dest.set(lower)
                .translate(hinge.x, hinge.y, hinge.z)
                .rotateX((float) -angle)
                .translate(-hinge.x, -hinge.y, -hinge.z);
    }

    static double shareOf(double lunge) {
        // A non-finite lunge counts as none; anything else is clamped to [-1, 3.25].
        if (!Double.isFinite(lunge)) return 0.0;
        // So -2 becomes -1 and 5 becomes 3.25.
        return Math.max(-1.0, Math.min(3.25, lunge));
    }

    /** Pixels of neck that show once the lunge pushes the head past four pixels. */
    static double neckPx(double lunge) {
        double l = 4.0 * shareOf(lunge);
        // A lunge of 1.5 gives 6 pixels of push, so 2 show; the small tolerance keeps a lunge of
        // exactly 1 at 0.
        return l > 4.0001 ? l - 4.0 : 0.0;
    }

    public static Matrix4f turned(Matrix4f head, double yaw, double pitch, Matrix4f dest) {
        // Yaw then pitch, both applied in the head's own frame.
        return dest.set(head).rotateY((float) yaw).rotateX((float) pitch);
    }

    /** Rotates the point {@code (y, z)} about the hip by {@code lean} radians. */
    static float[] leanPivot(float y, float z, float hipY, float hipZ, double lean) {
        double dy = y - hipY;
        double dz = z - hipZ;
        double c = Math.cos(lean);
        double s = Math.sin(lean);
        // A plain 2D rotation of the offset in the y-z plane, added back to the hip.
        return new float[] {(float) (hipY + dy * c - dz * s), (float) (hipZ + dy * s + dz * c)};
    }

    /**
     * Leans the upper body forward about the hip: body, arms, head and hat move, and all but the
     * head and hat tilt; on a player model the jacket and sleeves follow.
     */
    static void lean(HumanoidModel<?> model, double lean) {
        // Written as !(lean > 1e-4) so NaN returns too, along with zero and negative leans.
        if (!(lean > 1e-4)) return;
        final float hipY = model.body.y + 12f;
        final float hipZ = model.body.z;
        for (ModelPart part : new ModelPart[] {model.body, model.rightArm, model.leftArm, model.head, model.hat}) {
            float[] at = leanPivot(part.y, part.z, hipY, hipZ, lean);
            part.y = at[0];
            part.z = at[1];
            // Head and hat only move; the body and arms also tilt by the lean.
            if (part != model.head && part != model.hat) part.xRot += (float) lean;
        }
        if (model instanceof PlayerModel<?> rigged) {
            // The overlay layers copy the new pose so they stay on their parts.
            rigged.jacket.copyFrom(model.body);
            rigged.rightSleeve.copyFrom(model.rightArm);
            rigged.leftSleeve.copyFrom(model.leftArm);
        }
    }

    /**
     * Pushes the head forward by the lunge and opens it by {@code angle} about the jaw hinge.
     * Returns the pushed pivot and the head's original rotations.
     */
    static float[] openFields(ModelPart head, double angle, double lunge) {
        float rx = head.xRot, ry = head.yRot, rz = head.zRot;
        // The ZYX rotation matches how a ModelPart applies xRot, yRot and zRot.
        var throat = new Quaternionf().rotationZYX(rz, ry, rx);
        // The push runs 4 pixels per unit of lunge along the head's local -z, turned into model
        // space.
        var neck = throat.transform(new Vector3f(0, 0, (float) (-4.0 * shareOf(lunge))));
        float lx = head.x + neck.x, ly = head.y + neck.y, lz = head.z + neck.z;

        // Rotating about the hinge rather than the pivot keeps the jaw joint where it was.
        var hinge = new Vector3f(0f, -3f, 4f);
        head.xRot = rx - (float) angle;
        var up = new Quaternionf().rotationZYX(rz, ry, head.xRot);
        var before = throat.transform(new Vector3f(hinge));
        var after = up.transform(new Vector3f(hinge));
        // Moves the pivot by the hinge's shift between the old and new rotation, so the hinge
        // stays put.
        head.x = lx + before.x - after.x;
        head.y = ly + before.y - after.y;
        head.z = lz + before.z - after.z;
        // The pushed pivot comes before the hinge correction, followed by the original rotations.
        return new float[] {lx, ly, lz, rx, ry, rz};
    }
}
