/*
 * Stand-in for the host's com.mojang.blaze3d.vertex.ByteBufferBuilder: only the members the mod calls.
 */
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(int capacity) { }

    @Override
    public void close() { }
}
