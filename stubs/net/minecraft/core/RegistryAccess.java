/*
 * Stand-in for the host's net.minecraft.core.RegistryAccess: the built-in registries and the data-driven ones of one
 * game, only the members the mod calls.
 */
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess implements HolderLookup.Provider {
    private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

    /** The built-in registries, and empty data-driven ones for a data pack to fill. */
    public RegistryAccess() {
        for (Registry<?> r : BuiltInRegistries.REGISTRY) registries.put(r.key(), r);
        for (ResourceKey<? extends Registry<?>> k : Registries.DATA) registries.put(k, empty(k));
    }

    @SuppressWarnings("unchecked")
    private static <T> Registry<T> empty(ResourceKey<? extends Registry<?>> key) { return new Registry<>((ResourceKey<Registry<T>>) key); }

    @SuppressWarnings("unchecked")
    public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) { return Optional.ofNullable((Registry<E>) registries.get(key)); }
    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
    @Override public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) { return registryOrThrow(key); }

    public static class Frozen extends RegistryAccess {}
}
