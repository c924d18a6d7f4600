/*
 * Stand-in for the host's net.minecraft.client.renderer.MultiBufferSource: only the members the mod calls.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Takes vertices and draws nothing: the stand-in has no renderer. */
    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer NOWHERE = new VertexConsumer() {
            public VertexConsumer addVertex(float x, float y, float z) { return this; }
            public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
            public VertexConsumer setUv(float u, float v) { return this; }
            public VertexConsumer setUv1(int u, int v) { return this; }
            public VertexConsumer setUv2(int u, int v) { return this; }
            public VertexConsumer setNormal(float x, float y, float z) { return this; }
        };

        @Override
        public VertexConsumer getBuffer(RenderType type) { return NOWHERE; }

        public void endBatch() { }
        public void endBatch(RenderType type) { }
    }
}
