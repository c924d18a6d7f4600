/*
 * Stand-in for the host's net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener: only the members the mod calls.
 */
package net.minecraft.server.packs.resources;

public class SimpleJsonResourceReloadListener {
}
