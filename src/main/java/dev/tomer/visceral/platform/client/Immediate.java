/*
 * Builds immediate-mode geometry: begin returns the shared tesselator's builder, and draw uploads
 * it with the current shader.
 */
package dev.tomer.visceral.platform.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

/** Immediate-mode buffer helpers. */
public final class Immediate {
    private Immediate() {}

    /** {@code tesselator.begin(...)}. */
    public static BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        return Tesselator.getInstance().begin(mode, format);
    }

    /** Builds and draws the buffer; an empty buffer is skipped. */
    public static void draw(BufferBuilder b) {
        // build can return null when no vertices were added, and that case is skipped. The shader
        // must already be set, for example with Blits.positionColorShader.
        MeshData mesh = b.build();
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }
    }
}
