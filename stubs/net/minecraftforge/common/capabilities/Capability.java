/*
 * Stand-in for the host's net.minecraftforge.common.capabilities.Capability: the key for one kind
 * of thing an object can offer, known by its name.
 */
package net.minecraftforge.common.capabilities;

public final class Capability<T> {
    private final String name;

    public Capability(String name) { this.name = name; }

    public String getName() { return name; }
}
