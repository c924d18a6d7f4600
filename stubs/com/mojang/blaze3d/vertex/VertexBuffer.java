/*
 * Stand-in for the host's com.mojang.blaze3d.vertex.VertexBuffer: only the members the mod calls.
 */
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

/** A GPU buffer in the host; the stand-in holds nothing and draws nothing. */
public class VertexBuffer implements AutoCloseable {
    public VertexBuffer(Usage usage) { }

    public static void unbind() { }
    public void bind() { }
    public void upload(MeshData mesh) { mesh.close(); }
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) { }

    @Override
    public void close() { }

    public enum Usage { STATIC, DYNAMIC }
}
