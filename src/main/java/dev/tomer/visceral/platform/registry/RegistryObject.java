/*
 * Pairs a registry id with the supplier the backend returned, so the value resolves only when
 * asked for. `isPresent` counts a null result or a runtime exception as absent. `holder()` needs
 * the supplier to be either a `HolderEntry` or a `Holder` itself.
 */
package dev.tomer.visceral.platform.registry;

import dev.tomer.visceral.platform.RegistryBackend;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/** Lazily resolved registered object. */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private final Supplier<T> value;

    RegistryObject(ResourceLocation id, Supplier<T> value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public T get() {
        return value.get();
    }

    public ResourceLocation getId() {
        return id;
    }

    public boolean isPresent() {
        try {
            // Resolving can throw before registration has run; that case is reported as absent
            // instead of being passed on.
            return value.get() != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public Holder<T> holder() {
        return value instanceof RegistryBackend.HolderEntry entry
            ? (Holder<T>) entry.holder()
            : (Holder<T>) value;
    }
}
