/*
 * Stand-in for the host's net.minecraft.server.packs.resources.ResourceManagerReloadListener: a
 * reload listener that only needs the new packs.
 */
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);

    @Override default void reload(ResourceManager manager) { onResourceManagerReload(manager); }
}
