/*
 * Stand-in for the host's net.minecraft.server.packs.resources.PreparableReloadListener: something
 * rebuilt when the packs are loaded again. The host reloads in stages on worker threads; here a
 * reload is one call with the new packs.
 */
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    void reload(ResourceManager manager);
}
