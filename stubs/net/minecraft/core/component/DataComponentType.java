/*
 * Stand-in for the host's net.minecraft.core.component.DataComponentType: the kind of one item component. A kind
 * that is saved with its stack carries the two conversions to and from its tag.
 */
package net.minecraft.core.component;

import java.util.function.Function;

import net.minecraft.nbt.Tag;

public final class DataComponentType<T> {
    final String name;
    final Function<T, Tag> save;
    final Function<Tag, T> load;

    public DataComponentType(String name, Function<T, Tag> save, Function<Tag, T> load) { this.name = name; this.save = save; this.load = load; }
    @Override public String toString() { return "minecraft:" + name; }
}
