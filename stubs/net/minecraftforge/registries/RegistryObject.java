/*
 * Stand-in for the host's net.minecraftforge.registries.RegistryObject: only the members the mod calls.
 */
package net.minecraftforge.registries;

public class RegistryObject {
}
