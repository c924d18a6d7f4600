/*
 * Stand-in for the host's net.minecraft.world.SimpleMenuProvider: only the members the mod calls.
 */
package net.minecraft.world;

public class SimpleMenuProvider {
}
