/*
 * Stand-in for the host's net.minecraft.resources.ResourceKey: an id inside one registry, only the members the mod calls.
 */
package net.minecraft.resources;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private final ResourceLocation registryName, location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) { this.registryName = registryName; this.location = location; }

    /**
     * Each call makes a new key here, unlike the game, which interns keys so equal ones are the
     * same object; compare them with equals.
     */
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) { return new ResourceKey<>(registry.location, location); }
    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) { return new ResourceKey<>(Registry.ROOT, location); }

    public ResourceLocation location() { return location; }
    public ResourceLocation registry() { return registryName; }
    public boolean isFor(ResourceKey<? extends Registry<?>> registry) { return registryName.equals(registry.location); }

    @Override public boolean equals(Object o) { return o instanceof ResourceKey<?> k && k.registryName.equals(registryName) && k.location.equals(location); }
    @Override public int hashCode() { return 31 * registryName.hashCode() + location.hashCode(); }
    @Override public String toString() { return "ResourceKey[" + registryName + " / " + location + "]"; }
}
