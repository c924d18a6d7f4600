/*
 * Chainable vertex builder over a consumer: each call forwards one attribute and returns this. The
 * static whole method writes a complete vertex in one call, packing float colors through
 * Draw.argb. No vertex state is kept here, so the order of calls is whatever the wrapped consumer
 * requires.
 */
package dev.tomer.visceral.platform.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Chainable vertex composition over a VertexConsumer. */
public final class Vx {
    private final VertexConsumer out;

    private Vx(VertexConsumer out) {
        this.out = out;
    }

    /** Whole-vertex draw in one call, [0,1] color floats. */
    public static void whole(VertexConsumer out, float x, float y, float z, float r, float g, float b, float a,
                              float u, float v, int overlay, int light, float nx, float ny, float nz) {
        // r, g, b and a are packed with Draw.argb, so they should lie in 0..1; values outside that
        // range are not clamped.
        out.addVertex(x, y, z, Draw.argb(r, g, b, a), u, v, overlay, light, nx, ny, nz);
    }

    public static Vx of(VertexConsumer out) {
        return new Vx(out);
    }

    public Vx vertex(Matrix4f pose, float x, float y, float z) {
        this.out.addVertex(pose, x, y, z);
        return this;
    }

    public Vx vertex(double x, double y, double z) {
        this.out.addVertex((float) x, (float) y, (float) z);
        return this;
    }

    public Vx color(int r, int g, int b, int a) {
        this.out.setColor(r, g, b, a);
        return this;
    }

    public Vx color(float r, float g, float b, float a) {
        this.out.setColor(r, g, b, a);
        return this;
    }

    public Vx uv(float u, float v) {
        this.out.setUv(u, v);
        return this;
    }

    public Vx overlayCoords(int overlay) {
        this.out.setOverlay(overlay);
        return this;
    }

    public Vx uv2(int light) {
        this.out.setLight(light);
        return this;
    }

    public Vx normal(Matrix3f matrix, float x, float y, float z) {
        // The normal is transformed into a new vector, so the matrix is left unchanged. It is then
        // renormalized, so a scaled matrix does not change the normal's length.
        Vector3f n = matrix.transform(x, y, z, new Vector3f()).normalize();
        this.out.setNormal(n.x, n.y, n.z);
        return this;
    }

    public Vx normal(float x, float y, float z) {
        this.out.setNormal(x, y, z);
        return this;
    }

    /** No-op; a vertex ends when the next one begins. */
    public void endVertex() {
    }
}
