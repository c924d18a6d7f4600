/*
 * Stand-in for the host's net.minecraft.world.level.chunk.LevelChunk: one loaded column of a level. The stand-in's
 * levels hold every block at once, so a chunk is only its place.
 */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public record LevelChunk(Level level, ChunkPos pos) {
}
