/*
 * Stand-in for the host's net.minecraft.resources.ResourceKey: only the members the mod calls.
 */
package net.minecraft.resources;

public class ResourceKey {
}
