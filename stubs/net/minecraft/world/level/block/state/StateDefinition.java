/*
 * Stand-in for the host's net.minecraft.world.level.block.state.StateDefinition: the properties a block's states
 * have, only the members the mod calls. A block lists them in createBlockStateDefinition, and a state takes a value
 * only for a property listed there, as the game's does.
 */
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition<O, S> {
    private final Set<Property<?>> properties;

    private StateDefinition(Set<Property<?>> properties) { this.properties = Set.copyOf(properties); }
    public Collection<Property<?>> getProperties() { return properties; }

    public static class Builder<O, S> {
        private final Set<Property<?>> properties = new LinkedHashSet<>();

        public Builder(O owner) {}
        public Builder<O, S> add(Property<?>... added) { properties.addAll(List.of(added)); return this; }
        public StateDefinition<O, S> create() { return new StateDefinition<>(properties); }
    }
}
