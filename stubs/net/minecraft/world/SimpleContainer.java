/*
 * Stand-in for the host's net.minecraft.world.SimpleContainer: only the members the mod calls.
 */
package net.minecraft.world;

public class SimpleContainer {
}
