/*
 * Stand-in for the host's net.minecraft.client.renderer.RenderBuffers: only the members the mod calls.
 */
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
}
