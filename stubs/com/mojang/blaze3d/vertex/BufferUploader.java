/*
 * Stand-in for the host's com.mojang.blaze3d.vertex.BufferUploader: only the members the mod calls.
 */
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    /** Draws nothing: the stand-in has no renderer. */
    public static void drawWithShader(MeshData mesh) { mesh.close(); }
}
