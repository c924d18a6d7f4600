/*
 * Stand-in for the host's net.minecraft.world.level.biome.Biome: a kind of place in the world.
 */
package net.minecraft.world.level.biome;

public class Biome {
}
