/*
 * Stand-in for the host's net.minecraftforge.fluids.FluidType: a kind of fluid an entity can be in,
 * known by its name.
 */
package net.minecraftforge.fluids;

public class FluidType {
    private final String name;

    public FluidType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
