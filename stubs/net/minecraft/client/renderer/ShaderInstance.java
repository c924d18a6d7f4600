/*
 * Stand-in for the host's net.minecraft.client.renderer.ShaderInstance: only the members the mod calls.
 */
package net.minecraft.client.renderer;

/** A compiled GL shader program in the host; the stand-in keeps only its name. */
public class ShaderInstance implements AutoCloseable {
    private final String name;

    public ShaderInstance(String name) { this.name = name; }

    public String getName() { return name; }

    @Override
    public void close() { }
}
