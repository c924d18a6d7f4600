/*
 * Stand-in for the host's net.minecraftforge.registries.DeferredRegister: only the members the mod calls.
 */
package net.minecraftforge.registries;

public class DeferredRegister {
}
