/*
 * Stand-in for the host's net.minecraft.core.registries.BuiltInRegistries: only the members the mod calls.
 */
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
