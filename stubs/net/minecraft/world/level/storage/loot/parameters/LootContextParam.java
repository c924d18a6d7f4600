/*
 * Stand-in for the host's net.minecraft.world.level.storage.loot.parameters.LootContextParam: one named fact a loot roll may know.
 */
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParam<T> {
    private final String name;

    public LootContextParam(String name) { this.name = name; }
    @Override public String toString() { return "<parameter minecraft:" + name + ">"; }
}
