/*
 * Pure JOML helpers that build the matrices for drawing gore meshes. Both write into a Matrix4f
 * the caller supplies and return it, so the caller can reuse one instance.
 */
package dev.tomer.visceral.client;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Matrix helpers for drawing gore meshes, kept pure so the renderer stays plumbing.
 */
public final class ViewMath {
    private ViewMath() {
    }

    /**
     * The model-view matrix a gore mesh is drawn under: the game's model view, then the pose, then
     * the mesh's own offset last.
     */
    public static Matrix4f meshModelView(Matrix4fc gameModelView, Matrix4fc pose, float dx, float dy, float dz, Matrix4f dest) {
        // JOML mul post-multiplies, so mesh vertices get the offset first, then the pose, then the
        // game's model view.
        return dest.set(gameModelView).mul(pose).translate(dx, dy, dz);
    }

    /**
     * {@code dest = modelView⁻¹ · frustum}, snapped to an exact identity when within rounding of it.
     * Returns the raw frustum when the model view cannot be inverted.
     */
    public static Matrix4f stagePose(Matrix4fc modelView, Matrix4fc frustum, Matrix4f dest) {
        // A near-zero determinant means invert would fail, so the frustum is returned unchanged.
        if (Math.abs(modelView.determinant()) < 1.0e-12) {
            return dest.set(frustum);
        }
        dest.set(modelView).invert().mul(frustum);
        // Snap rounding noise back to an exact identity.
        if (dest.equals(new Matrix4f(), 1.0e-5f)) {
            dest.identity();
        }
        return dest;
    }
}
