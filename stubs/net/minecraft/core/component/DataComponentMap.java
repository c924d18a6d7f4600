/*
 * Stand-in for the host's net.minecraft.core.component.DataComponentMap: an item's components by kind, only the
 * members the mod calls. A kind with a save conversion is written to, and read from, a compound by its name.
 */
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

public final class DataComponentMap {
    private final Map<DataComponentType<?>, Object> values;

    private DataComponentMap(Map<DataComponentType<?>, Object> values) { this.values = values; }
    public static DataComponentMap empty() { return new DataComponentMap(new LinkedHashMap<>()); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) values.get(type); }
    public boolean has(DataComponentType<?> type) { return values.containsKey(type); }
    public <T> T set(DataComponentType<? super T> type, T value) { @SuppressWarnings("unchecked") T was = (T) (value == null ? values.remove(type) : values.put(type, value)); return was; }
    public DataComponentMap copy() { return new DataComponentMap(new LinkedHashMap<>(values)); }
    public boolean isEmpty() { return values.isEmpty(); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Only kinds with a save conversion are written, so damage, custom names, enchantments and
        // the like are dropped when a stack is saved here. The game saves them with the stack.
        values.forEach((type, v) -> { if (type.save != null) tag.put(type.toString(), (net.minecraft.nbt.Tag) ((DataComponentType) type).save.apply(v)); });
        return tag;
    }

    public void load(CompoundTag tag) {
        for (DataComponentType<?> type : DataComponents.SAVED)
            if (tag.contains(type.toString())) values.put(type, type.load.apply(tag.get(type.toString())));
    }

    @Override public boolean equals(Object o) { return o instanceof DataComponentMap m && m.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }

    public static class Builder {
        private final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();
        public <T> Builder set(DataComponentType<T> type, T value) { values.put(type, value); return this; }
        public DataComponentMap build() { return new DataComponentMap(values); }
    }
}
