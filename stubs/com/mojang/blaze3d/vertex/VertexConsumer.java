/*
 * Stand-in for the host's com.mojang.blaze3d.vertex.VertexConsumer: only the members the mod calls.
 */
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);
    VertexConsumer setColor(int r, int g, int b, int a);
    VertexConsumer setUv(float u, float v);
    VertexConsumer setUv1(int u, int v);
    VertexConsumer setUv2(int u, int v);
    VertexConsumer setNormal(float x, float y, float z);

    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) {
        addVertex(x, y, z);
        setColor(color);
        setUv(u, v);
        setOverlay(overlay);
        setLight(light);
        setNormal(nx, ny, nz);
    }

    default VertexConsumer setColor(float r, float g, float b, float a) {
        return setColor((int) (r * 255.0F), (int) (g * 255.0F), (int) (b * 255.0F), (int) (a * 255.0F));
    }

    default VertexConsumer setColor(int argb) { return setColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24); }
    default VertexConsumer setLight(int light) { return setUv2(light & 65535, light >> 16 & 65535); }
    default VertexConsumer setOverlay(int overlay) { return setUv1(overlay & 65535, overlay >> 16 & 65535); }

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f p = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(p.x, p.y, p.z);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { return addVertex(pose.pose(), x, y, z); }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.transformNormal(x, y, z, new Vector3f());
        return setNormal(n.x, n.y, n.z);
    }

    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightness, float red, float green, float blue,
                             float alpha, int[] lightmap, int overlay, boolean readAlpha) {
        int[] data = quad.getVertices();
        int stride = data.length / 4;
        Vector3f[] c = new Vector3f[4];
        for (int i = 0; i < 4; i++) c[i] = new Vector3f(Float.intBitsToFloat(data[i * stride]), Float.intBitsToFloat(data[i * stride + 1]), Float.intBitsToFloat(data[i * stride + 2]));
        // The normal is the cross product of the two diagonals here; the host takes it from the
        // quad's facing direction, so a quad not lying square to that direction shades
        // differently.
        Vector3f face = new Vector3f(c[2]).sub(c[0]).cross(new Vector3f(c[3]).sub(c[1]));
        Vector3f normal = pose.transformNormal(face.x, face.y, face.z, new Vector3f());
        for (int i = 0; i < 4; i++) {
            int o = i * stride;
            Vector3f p = pose.pose().transformPosition(c[i], new Vector3f());
            int abgr = data[o + 3];
            float a = readAlpha ? (abgr >>> 24) / 255.0F * alpha : alpha;
            int color = (int) (a * 255.0F) << 24 | (int) ((abgr & 255) * brightness[i] * red) << 16
                    | (int) ((abgr >> 8 & 255) * brightness[i] * green) << 8 | (int) ((abgr >> 16 & 255) * brightness[i] * blue);
            addVertex(p.x, p.y, p.z, color, Float.intBitsToFloat(data[o + 4]), Float.intBitsToFloat(data[o + 5]), overlay, lightmap[i], normal.x, normal.y, normal.z);
        }
    }
}
