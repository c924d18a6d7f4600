/*
 * A forwarding vertex consumer with hooks. Subclasses can watch each vertex position and UV, watch
 * baked quads, and change the V sent downstream. The wrapped consumer may be null, which makes it
 * a pure observer. A vertex started with the three-float addVertex stays pending until the next
 * vertex or bulk call, because its UV may arrive later through setUv.
 */
package dev.tomer.visceral.platform.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.block.model.BakedQuad;

/**
 * VertexConsumer wrapper: every per-vertex and per-quad call goes through overridable hooks and is
 * forwarded to {@code out} when present.
 */
public abstract class VertexHooks implements VertexConsumer {
    @Nullable
    protected final VertexConsumer out;

    /**
     * Pending-vertex state. It is filled by addVertex(x,y,z) and setUv, and reported to onVertex
     * only when flush runs at the start of a later addVertex or putBulkData call.
     */
    private boolean pending;
    private float px, py, pz, pu, pv;

    protected VertexHooks(@Nullable VertexConsumer out) {
        this.out = out;
    }

    /** Called once per finished vertex with its position and UV. */
    protected void onVertex(float x, float y, float z, float u, float v) {
    }

    /** Maps the V coordinate forwarded to {@code out}, applied to both UV paths. */
    protected float mapV(float v) {
        return v;
    }

    /** Called for every baked quad before it is submitted. */
    protected void onQuad(PoseStack.Pose pose, BakedQuad quad) {
    }

    /** Whether baked quads are forwarded to {@code out} as a whole. */
    protected boolean forwardBulk() {
        return this.out != null;
    }

    private void flush() {
        if (this.pending) {
            // The flag is cleared before the hook runs, so the same vertex is never reported
            // twice.
            this.pending = false;
            this.onVertex(this.px, this.py, this.pz, this.pu, this.pv);
        }
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        this.flush();
        this.pending = true;
        this.px = x;
        this.py = y;
        this.pz = z;
        // UV is reset, so a vertex that never receives setUv reports (0,0) instead of the previous
        // vertex's UV.
        this.pu = 0.0F;
        this.pv = 0.0F;
        if (this.out != null) {
            this.out.addVertex(x, y, z);
        }
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        if (this.out != null) {
            this.out.setColor(r, g, b, a);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        this.pu = u;
        this.pv = v;
        if (this.out != null) {
            // onVertex sees the raw v stored in pv, while out receives mapV(v).
            this.out.setUv(u, this.mapV(v));
        }
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        if (this.out != null) {
            this.out.setUv1(u, v);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        if (this.out != null) {
            this.out.setUv2(u, v);
        }
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        if (this.out != null) {
            this.out.setNormal(x, y, z);
        }
        return this;
    }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v, int overlayUV, int lightUV,
                          float normalX, float normalY, float normalZ) {
        // Reports any pending vertex first, so the hooks keep the order in which vertices were
        // submitted. This vertex is reported right away because it arrives complete.
        this.flush();
        this.onVertex(x, y, z, u, v);
        if (this.out != null) {
            this.out.addVertex(x, y, z, color, u, this.mapV(v), overlayUV, lightUV, normalX, normalY, normalZ);
        }
    }

    @Override
    public void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightness, float red, float green,
                            float blue, float alpha, int[] lightmap, int packedOverlay, boolean readExistingColor) {
        this.flush();
        this.onQuad(pose, quad);
        // With the default forwardBulk, a null out sends quads down the per-vertex path instead.
        if (this.forwardBulk()) {
            this.out.putBulkData(pose, quad, brightness, red, green, blue, alpha, lightmap, packedOverlay,
                    readExistingColor);
        } else {
            // Default: route baked quads through the per-vertex path.
            VertexConsumer.super.putBulkData(pose, quad, brightness, red, green, blue, alpha, lightmap, packedOverlay,
                    readExistingColor);
        }
    }
}
