/*
 * Abstracts one deferred registry: entries are bound by name with register(name, factory), then
 * register() hands them to the loader, after which the returned suppliers give the registered
 * objects.
 */
package dev.tomer.visceral.platform;

import java.util.function.Supplier;

/**
 * One deferred registry, implemented by each loader.
 */
public interface RegistryBackend<T> {

    /** Binds {@code name} to an entry the loader creates from {@code factory} at registration;
     * the returned supplier yields the registered entry. */
    <I extends T> Supplier<I> register(String name, Supplier<? extends I> factory);

    /** Completes registration of the entries bound so far. */
    void register();

    /** An entry that exposes the loader's own holder object. */
    interface HolderEntry {
        Object holder();
    }

}
