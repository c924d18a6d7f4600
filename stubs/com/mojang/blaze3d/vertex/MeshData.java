/*
 * Stand-in for the host's com.mojang.blaze3d.vertex.MeshData: only the members the mod calls.
 */
package com.mojang.blaze3d.vertex;

/** The vertices one builder collected; the stand-in uploads nothing, so it keeps none. */
public class MeshData implements AutoCloseable {

    @Override
    public void close() { }
}
