/*
 * Stand-in for the host's net.minecraftforge.registries.RegistryObject: only the members the mod
 * calls. It names an entry that a DeferredRegister makes, and returns it once registered.
 */
package net.minecraftforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private volatile Holder<T> holder;

    RegistryObject(ResourceLocation id) { this.id = id; }

    /** An entry the loader itself holds, there from the start. */
    public static <T> RegistryObject<T> of(ResourceLocation id, T value) {
        RegistryObject<T> entry = new RegistryObject<>(id);
        entry.bind(Holder.direct(value));
        return entry;
    }

    void bind(Holder<T> registered) { holder = registered; }

    public ResourceLocation getId() { return id; }
    public Optional<Holder<T>> getHolder() { return Optional.ofNullable(holder); }

    @Override
    public T get() {
        Holder<T> h = holder;
        if (h == null) throw new NullPointerException("Registry Object not present: " + id);
        return h.value();
    }
}
