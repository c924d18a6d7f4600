/*
 * Stand-in for the host's com.mojang.blaze3d.vertex.BufferBuilder: only the members the mod calls.
 */
package com.mojang.blaze3d.vertex;

/** Counts the vertices it is given; the stand-in uploads nothing. */
public class BufferBuilder implements VertexConsumer {
    private int vertices;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) { }

    public MeshData build() {
        building = false;
        return vertices == 0 ? null : new MeshData();
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) throw new IllegalStateException("Not building!");
        vertices++;
        return this;
    }

    /**
     * Values are dropped; the host stores them and rejects a vertex missing an element of its
     * format.
     */
    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
    @Override
    public VertexConsumer setUv(float u, float v) { return this; }
    @Override
    public VertexConsumer setUv1(int u, int v) { return this; }
    @Override
    public VertexConsumer setUv2(int u, int v) { return this; }
    @Override
    public VertexConsumer setNormal(float x, float y, float z) { return this; }
}
