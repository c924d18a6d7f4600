/*
 * Stand-in for the host's net.minecraft.world.Container: only the members the mod calls.
 */
package net.minecraft.world;

public class Container {
}
