/*
 * Stand-in for the host's net.minecraft.world.level.block.state.properties.Property: one named property of a block
 * state, such as a stair's facing; the mod reaches it only through the constants that hold it.
 */
package net.minecraft.world.level.block.state.properties;

public final class Property<T extends Comparable<T>> {
    private final String name;

    public Property(String name) { this.name = name; }
    public String getName() { return name; }
    @Override public String toString() { return name; }
}
