/*
 * Stand-in for the host's net.minecraft.network.syncher.SynchedEntityData: an entity's synced values, by id. Ids are numbered per class, after those of its superclasses.
 */
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();
    private final Map<Integer, Object> values;

    private SynchedEntityData(Map<Integer, Object> values) { this.values = values; }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int id = 0;
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            Integer count = ID_COUNTS.get(c);
            if (count != null) {
                id = count;
                break;
            }
        }
        // No limit here; Minecraft throws once an id would pass 254.
        ID_COUNTS.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.id())) throw new IllegalArgumentException("Data value id not found: " + accessor.id());
        return (T) values.get(accessor.id());
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (!values.containsKey(accessor.id())) throw new IllegalArgumentException("Data value id not found: " + accessor.id());
        // Unlike Minecraft, this stub neither marks the value dirty nor calls the entity's
        // onSyncedDataUpdated.
        if (!Objects.equals(values.get(accessor.id()), value)) values.put(accessor.id(), accessor.serializer().copy(value));
    }

    public static class Builder {
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(Entity entity) {}

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            values.put(accessor.id(), accessor.serializer().copy(value));
            return this;
        }

        /**
         * Undefined ids go unchecked, while Minecraft throws for any gap.
         */
        public SynchedEntityData build() { return new SynchedEntityData(values); }
    }
}
