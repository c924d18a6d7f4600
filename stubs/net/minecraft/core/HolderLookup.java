/*
 * Stand-in for the host's net.minecraft.core.HolderLookup: reading registered holders, only the members the mod calls.
 */
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> {
    Holder.Reference<T> getOrThrow(ResourceKey<T> key);

    interface RegistryLookup<T> extends HolderLookup<T> {}

    interface Provider {
        <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registry);
    }
}
