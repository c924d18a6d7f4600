/*
 * Stand-in for the host's net.minecraft.world.item.component.CustomData: a compound held by an item, only the
 * members the mod calls. It keeps its own copy, so a caller's later change to its tag leaves it alone.
 */
package net.minecraft.world.item.component;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) { this.tag = tag; }
    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> change) {
        CompoundTag tag = stack.getOrDefault(type, EMPTY).copyTag();
        change.accept(tag);
        if (tag.isEmpty()) stack.remove(type); else stack.set(type, new CustomData(tag));
    }

    /** The tag itself, which the caller must not change. */
    public CompoundTag getUnsafe() { return tag; }
    public CompoundTag copyTag() { return tag.copy(); }
    public boolean isEmpty() { return tag.isEmpty(); }
    public boolean contains(String key) { return tag.contains(key); }
    @Override public boolean equals(Object o) { return o instanceof CustomData c && c.tag.equals(tag); }
    @Override public int hashCode() { return tag.hashCode(); }
}
