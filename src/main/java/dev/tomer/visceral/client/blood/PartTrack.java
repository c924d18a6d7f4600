/*
 * Tracks a stack of matrices while a model's part tree renders, so that any point in the live pose
 * stack can be mapped back to the model's rest pose. begin inverts the layer pose to seed level 0.
 * Each enter pushes the accumulated rest transform and a live-to-rest map for its part, and each
 * exit pops a level. toRest reads the innermost map. All state is static, so there can be only one
 * walk at a time, and enter and exit calls must pair up between begin and end.
 */
package dev.tomer.visceral.client.blood;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Follows a model's part tree while it renders, keeping for each nesting level the
 * map from the live pose-stack space to where that point sits in the model's rest
 * (initial) pose.
 */
public final class PartTrack {
    /**
     * Set true by begin and false by end.
     */
    public static boolean active;

    /** Deepest nesting tracked; deeper levels are counted in {@link #over} only. */
    private static final int DEPTH = 32;
    /**
     * REST[i] is the accumulated rest-pose transform at level i, and TO_REST[i] is the map from
     * live pose-stack space to that rest space.
     */
    private static final Matrix4f[] REST = new Matrix4f[DEPTH];
    private static final Matrix4f[] TO_REST = new Matrix4f[DEPTH];
    /** Inverse of the layer pose the walk started from. */
    private static final Matrix4f ROOT_INVERSE = new Matrix4f();
    private static final Matrix4f SCRATCH = new Matrix4f();
    private static final Quaternionf ROT = new Quaternionf();
    private static int depth;
    /** Levels entered past DEPTH, untracked; their exits are swallowed. */
    private static int over;

    static {
        for (int i = 0; i < DEPTH; i++) {
            REST[i] = new Matrix4f();
            TO_REST[i] = new Matrix4f();
        }
    }

    private PartTrack() {
    }

    static void begin(Matrix4f layerPose) {
        ROOT_INVERSE.set(layerPose).invert();
        depth = 0;
        over = 0;
        REST[0].identity();
        // At the root, pose-stack space reaches model space by undoing the layer pose, with no
        // part transform yet.
        TO_REST[0].set(ROOT_INVERSE);
        active = true;
    }

    static void end() {
        active = false;
        depth = 0;
        over = 0;
    }

    /** Maps a point in pose-stack space to its rest-pose position in model space, for the innermost tracked part. Never null. */
    static Matrix4f toRest() {
        return TO_REST[depth];
    }

    /**
     * Applies the part's live transform and its initial pose the way the part itself
     * does, and records the map from the live pose to the rest pose for its children.
     */
    public static void enter(ModelPart part, PoseStack poseStack) {
        // Entering writes index depth + 1, so tracking stops once that would reach DEPTH; later
        // entries only count up over.
        if (depth + 1 >= DEPTH) {
            over++;
            return;
        }
        // The live transform is rebuilt in SCRATCH, so the caller's pose stack is left unchanged.
        Matrix4f now = SCRATCH.set(poseStack.last().pose());
        now.translate(part.x / 16.0F, part.y / 16.0F, part.z / 16.0F);
        if (part.xRot != 0.0F || part.yRot != 0.0F || part.zRot != 0.0F) {
            // Rotation is applied in Z, Y, X order from the part's angles.
            now.rotate(ROT.rotationZYX(part.zRot, part.yRot, part.xRot));
        }
        if (part.xScale != 1.0F || part.yScale != 1.0F || part.zScale != 1.0F) {
            now.scale(part.xScale, part.yScale, part.zScale);
        }

        PartPose rest = part.getInitialPose();
        // The rest transform takes only the initial pose's offset and rotation, with no scale.
        Matrix4f r = REST[depth + 1].set(REST[depth]);
        r.translate(rest.x / 16.0F, rest.y / 16.0F, rest.z / 16.0F);
        if (rest.xRot != 0.0F || rest.yRot != 0.0F || rest.zRot != 0.0F) {
            r.rotate(ROT.rotationZYX(rest.zRot, rest.yRot, rest.xRot));
        }

        float det = now.determinant();
        // Written as a negated comparison so that a NaN determinant also takes the fallback
        // branch.
        if (!(Math.abs(det) > 1e-12F)) {
            // A singular pose can't be inverted: keep the parent's map.
            TO_REST[depth + 1].set(TO_REST[depth]);
        } else {
            // The rest transform times the inverse live transform takes a live point back into
            // part space, then out to its rest-pose position; invert overwrites SCRATCH, which the
            // next call resets anyway.
            TO_REST[depth + 1].set(r).mul(now.invert());
        }
        depth++;
    }

    public static void exit() {
        // Untracked levels are unwound first, so the tracked depth stays aligned with the real
        // nesting.
        if (over > 0) {
            over--;
            return;
        }
        // The guard stops an unmatched exit from driving depth below the root.
        if (depth > 0) depth--;
    }
}
