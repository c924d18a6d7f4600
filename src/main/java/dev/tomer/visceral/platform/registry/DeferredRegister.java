/*
 * Wraps one platform registry backend for one registry and one mod id, so that entries are queued
 * by name and submitted together. Construction asks `Platform.services()` for the backend once,
 * and that backend is kept for the wrapper's life. `register(name, factory)` queues a factory and
 * returns a lazily resolved `RegistryObject`, while `register()` submits everything queued. Each
 * queued factory runs inside `Registering.with`, so `Registering.current()` names that entry's key
 * while the entry is built.
 */
package dev.tomer.visceral.platform.registry;

import dev.tomer.visceral.platform.Ids;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.RegistryBackend;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

/** Deferred registration for one registry in one mod. */
public final class DeferredRegister<T> {
    private final String modId;
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final RegistryBackend<T> backend;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registry, String modId) {
        this.modId = modId;
        this.registryKey = registry;
        this.backend = Platform.services().registry(registry, modId);
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registry, String modId) {
        return new DeferredRegister<>(registry, modId);
    }

    /** Queues an entry; its factory runs with the entry's key as {@link Registering#current()}. */
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> factory) {
        // The key joins this wrapper's registry with the id formed from the mod id and the name,
        // and the same `Ids.of` call also gives the returned object its id.
        ResourceKey<T> key = ResourceKey.create(registryKey, Ids.of(modId, name));
        return new RegistryObject<>(Ids.of(modId, name), backend.register(name, () -> Registering.with(key, factory)));
    }

    /** Submit all pending registrations. */
    public void register() {
        backend.register();
    }
}
