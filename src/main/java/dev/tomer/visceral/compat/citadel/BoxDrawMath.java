/*
 * Expresses target relative to drawn as inverse(drawn) times target, returning null for non-finite
 * input, a nearly singular drawn matrix or a non-finite product.
 */
package dev.tomer.visceral.compat.citadel;

import javax.annotation.Nullable;

import org.joml.Matrix4f;

public final class BoxDrawMath {

    private static final float MIN_DETERMINANT = 1.0e-9f;

    private BoxDrawMath() {}


    @Nullable
    public static Matrix4f localAt(Matrix4f drawn, Matrix4f target) {
        if (!drawn.isFinite() || !target.isFinite()) return null;
        if (Math.abs(drawn.determinant()) < MIN_DETERMINANT) return null;

        Matrix4f localAt = new Matrix4f(drawn).invert().mul(target);
        return localAt.isFinite() ? localAt : null;
    }
}
