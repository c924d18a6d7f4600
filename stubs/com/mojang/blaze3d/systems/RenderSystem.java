/*
 * Stand-in for the host's com.mojang.blaze3d.systems.RenderSystem: only the members the mod calls.
 */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/** The host's GL state: the stand-in keeps the matrices and shader colour, and draws nothing. */
public class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static Thread renderThread;
    private static ShaderInstance shader;

    public static boolean isOnRenderThread() {
        // The first thread to ask becomes the render thread here; in the host that thread is fixed
        // when rendering starts, whoever asks first.
        if (renderThread == null) renderThread = Thread.currentThread();
        return Thread.currentThread() == renderThread;
    }

    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW_STACK; }
    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }
    public static Matrix4f getProjectionMatrix() { return PROJECTION; }
    public static void applyModelViewMatrix() { MODEL_VIEW.set(MODEL_VIEW_STACK); }
    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier.get(); }
    public static ShaderInstance getShader() { return shader; }
    public static void setShaderColor(float r, float g, float b, float a) { SHADER_COLOR[0] = r; SHADER_COLOR[1] = g; SHADER_COLOR[2] = b; SHADER_COLOR[3] = a; }
    /**
     * Empty here; in the host these change GL blend, cull and depth state.
     */
    public static void enableBlend() { }
    public static void disableBlend() { }
    public static void defaultBlendFunc() { }
    public static void blendFuncSeparate(GlStateManager.SourceFactor srcColor, GlStateManager.DestFactor dstColor,
                                         GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) { }
    public static void enableCull() { }
    public static void disableCull() { }
    public static void enableDepthTest() { }
    public static void disableDepthTest() { }
    public static void depthMask(boolean mask) { }
    public static void clear(int mask, boolean checkError) { }
    public static void bindTexture(int id) { }
}
