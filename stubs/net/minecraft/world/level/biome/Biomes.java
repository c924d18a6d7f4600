/*
 * Stand-in for the host's net.minecraft.world.level.biome.Biomes: only the members the mod calls.
 */
package net.minecraft.world.level.biome;

public class Biomes {
}
