/*
 * Stand-in for the host's net.minecraft.client.renderer.texture.AbstractTexture: only the members the mod calls.
 */
package net.minecraft.client.renderer.texture;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractTexture implements AutoCloseable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    protected int id = -1;

    public int getId() {
        if (id == -1) id = NEXT_ID.getAndIncrement();
        return id;
    }

    public void bind() { getId(); }

    @Override
    public void close() { }
}
