/*
 * Stand-in for the host's net.minecraft.world.level.biome.Biome: only the members the mod calls.
 */
package net.minecraft.world.level.biome;

public class Biome {
}
