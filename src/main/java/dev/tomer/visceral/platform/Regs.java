/*
 * Thin lookups on a RegistryAccess that differ only in how a missing entry is reported: holder
 * throws, find returns empty and value returns null.
 */
package dev.tomer.visceral.platform;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Reads against the registries of a {@link RegistryAccess}.
 */
public final class Regs {

    private Regs() {}

    /** The holder for the key; throws if the registry or the entry is missing. */
    public static <T> Holder<T> holder(RegistryAccess registries, ResourceKey<? extends Registry<T>> registry, ResourceKey<T> key) {
        // Both steps throw, so callers must be sure the key is registered in this access.
        return registries.registryOrThrow(registry).getHolderOrThrow(key);
    }

    /** The holder for the key, or empty where the entry is missing. */
    public static <T> Optional<Holder.Reference<T>> find(RegistryAccess registries, ResourceKey<? extends Registry<T>> registry, ResourceKey<T> key) {
        // A missing registry still throws; only a missing entry gives Optional.empty().
        return registries.registryOrThrow(registry).getHolder(key);
    }

    /** The registry itself; throws if it is missing. */
    public static <T> Registry<T> of(RegistryAccess registries, ResourceKey<? extends Registry<T>> registry) {
        return registries.registryOrThrow(registry);
    }

    /** The entry for the id, or null where there is none. */
    @SuppressWarnings("unchecked")
    @Nullable
    public static <T> T value(Registry<T> registry, ResourceLocation id) {
        return registry.get(id);
    }
}
