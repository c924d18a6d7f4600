/*
 * Stand-in for the host's net.minecraft.core.RegistryAccess: only the members the mod calls.
 */
package net.minecraft.core;

public class RegistryAccess {
}
