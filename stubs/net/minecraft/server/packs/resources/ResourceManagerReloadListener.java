/*
 * Stand-in for the host's net.minecraft.server.packs.resources.ResourceManagerReloadListener: only the members the mod calls.
 */
package net.minecraft.server.packs.resources;

public class ResourceManagerReloadListener {
}
