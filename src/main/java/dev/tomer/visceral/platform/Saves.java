/*
 * Adapts a tag-only load function to SavedData.Factory, ignoring the registry lookup the factory
 * also passes, and uses it to fetch saved data by id from a level's storage.
 */
package dev.tomer.visceral.platform;

import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Saved data lookups that take a plain load function from a tag.
 */
public final class Saves {

    private Saves() {}

    /** The saved data under {@code id}, or null where there is none. */
    @Nullable
    public static <T extends SavedData> T find(DimensionDataStorage storage, Function<CompoundTag, T> load, String id) {
        // The constructor supplier returns null, so this lookup never creates data; the data-fix
        // type is null as well.
        return storage.get(new SavedData.Factory<T>(() -> null, (tag, registries) -> load.apply(tag), null), id);
    }

    /** The saved data under {@code id}, made by {@code factory} where there is none yet. */
    public static <T extends SavedData> T get(DimensionDataStorage storage, Function<CompoundTag, T> load, Supplier<T> factory, String id) {
        // computeIfAbsent loads the stored data when it exists and otherwise calls factory.
        return storage.computeIfAbsent(new SavedData.Factory<T>(factory, (tag, registries) -> load.apply(tag), null), id);
    }

}
