/*
 * Stand-in for the host's net.minecraft.world.ContainerHelper: only the members the mod calls.
 */
package net.minecraft.world;

public class ContainerHelper {
}
