/*
 * Stand-in for the host's net.minecraft.world.Difficulty: only the members the mod calls.
 */
package net.minecraft.world;

public class Difficulty {
}
