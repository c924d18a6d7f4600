/*
 * Stand-in for the host's net.minecraft.world.item.component.BlockItemStateProperties: the block state values an
 * item places its block with, only the members the mod calls.
 */
package net.minecraft.world.item.component;

import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public record BlockItemStateProperties(Map<Property<?>, Comparable<?>> properties) {
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T get(Property<T> property) { return (T) properties.get(property); }
}
