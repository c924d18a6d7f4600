/*
 * Stand-in for the host's net.minecraft.world.level.levelgen.ChunkGenerator: what makes a dimension's terrain.
 */
package net.minecraft.world.level.levelgen;

public abstract class ChunkGenerator {
}
