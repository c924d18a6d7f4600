/*
 * Adapts Forge's DeferredRegister to RegistryBackend: entries are declared up front by name with a
 * factory, and register() attaches the deferred register to the mod bus so Forge builds them when
 * the registry event fires. Each declared entry is handed back as a supplier that also exposes its
 * holder.
 */
package dev.tomer.visceral.forge;

import dev.tomer.visceral.platform.RegistryBackend;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/** Forge side of {@link RegistryBackend}: a thin wrapper over its own
 *  deferred register. */
final class ForgeRegistry<T> implements RegistryBackend<T> {
    private final DeferredRegister<T> register;

    ForgeRegistry(ResourceKey<? extends Registry<T>> registry, String modId) {
        // One deferred register per backend, bound to the given registry key and mod id.
        this.register = DeferredRegister.create(registry, modId);
    }

    @Override
    public <I extends T> Supplier<I> register(String name, Supplier<? extends I> factory) {
        // Only records the factory, which runs later during registration; a get() before then
        // fails.
        final RegistryObject<I> entry = register.register(name, factory);
        return new Entry<>(entry);
    }

    /**
     * The supplier handed out before the registry event fires. Its holder
     * is only available once the entry has been registered.
     */
    private record Entry<I>(RegistryObject<I> entry) implements Supplier<I>, HolderEntry {
        @Override
        public I get() {
            return entry.get();
        }

        @Override
        public Object holder() {
            // The holder stays empty until registration, and a call made earlier throws with the
            // entry id in its message.
            return entry.getHolder().orElseThrow(() -> new IllegalStateException(
                    "Visceral: " + entry.getId() + " is not registered yet"));
        }
    }

    @Override
    public void register() {
        // Needs the mod context set, because modBus() throws through context() otherwise.
        this.register.register(ForgePlatform.modBus());
    }
}
