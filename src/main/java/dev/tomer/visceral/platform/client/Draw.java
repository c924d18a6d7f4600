/*
 * Turns float RGBA colors into one packed ARGB int and passes that int to model, part and cube
 * renders.
 */
package dev.tomer.visceral.platform.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;

/** ARGB packing and model/part draws taking float colors. */
public final class Draw {
    private Draw() {}

    public static int argb(float r, float g, float b, float a) {
        // Each channel is scaled by 255, truncated, and masked to 8 bits with no clamping. For
        // example, (r=1, g=0.5, b=0, a=1) gives a=255, r=255, g=127, b=0, which is 0xFFFF7F00.
        int ai = (int) (a * 255) & 0xFF;
        int ri = (int) (r * 255) & 0xFF;
        int gi = (int) (g * 255) & 0xFF;
        int bi = (int) (b * 255) & 0xFF;
        return (ai << 24) | (ri << 16) | (gi << 8) | bi;
    }

    public static void part(ModelPart part, PoseStack pose, VertexConsumer out, int light, int overlay,
                             float r, float g, float b, float a) {
        part.render(pose, out, light, overlay, argb(r, g, b, a));
    }

    public static void model(Model model, PoseStack pose, VertexConsumer out, int light, int overlay,
                              float r, float g, float b, float a) {
        model.renderToBuffer(pose, out, light, overlay, argb(r, g, b, a));
    }

    public static void cube(ModelPart.Cube cube, PoseStack.Pose pose, VertexConsumer out, int light, int overlay,
                             float r, float g, float b, float a) {
        cube.compile(pose, out, light, overlay, argb(r, g, b, a));
    }
}
