/*
 * Stand-in for the host's net.minecraft.world.level.storage.DimensionDataStorage: a level's saved data by name. Saving keeps each dirty entry's tag in memory, where the host writes a file.
 */
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> saved = new HashMap<>();
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(HolderLookup.Provider registries) { this.registries = registries; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String id) {
        // A miss is not cached here, while the game stores the null, so each later call for a
        // missing id searches the saved tags again.
        SavedData data = cache.get(id);
        if (data == null && saved.containsKey(id)) {
            data = factory.deserializer().apply(saved.get(id).copy(), registries);
            if (data != null) cache.put(id, data);
        }
        return (T) data;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String id) {
        T data = get(factory, id);
        if (data == null) { data = factory.constructor().get(); cache.put(id, data); }
        return data;
    }

    public void save() {
        cache.forEach((id, data) -> {
            if (!data.isDirty()) return;
            saved.put(id, data.save(new CompoundTag(), registries));
            data.setDirty(false);
        });
    }
}
