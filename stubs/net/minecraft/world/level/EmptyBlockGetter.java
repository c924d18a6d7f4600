/*
 * Stand-in for the host's net.minecraft.world.level.EmptyBlockGetter: only the members the mod calls.
 */
package net.minecraft.world.level;

public class EmptyBlockGetter {
}
