/*
 * A buffer source that takes every vertex and keeps none. Posing a model by drawing it (the pose
 * capture, the wound work of a body that is not shown) runs the model's whole draw into it, so the
 * parts are set up as for a real frame while nothing reaches the screen. One consumer is kept per
 * render type, so code that tells draws apart by their consumer still can.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * Swallows everything drawn into it.
 */
final class NullBufferSource implements MultiBufferSource {
    static final NullBufferSource INSTANCE = new NullBufferSource();

    /** The discarding consumer of each render type. */
    private static final Map<RenderType, VertexConsumer> BUFFERS = new ConcurrentHashMap<>();

    private NullBufferSource() {}

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        return BUFFERS.computeIfAbsent(type, t -> new Nowhere());
    }

    /** Accepts each call and drops it. */
    private static final class Nowhere implements VertexConsumer {
        @Override public VertexConsumer addVertex(float x, float y, float z) { return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }
}
