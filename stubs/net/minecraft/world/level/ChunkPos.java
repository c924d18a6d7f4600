/*
 * Stand-in for the host's net.minecraft.world.level.ChunkPos: only the members the mod calls.
 */
package net.minecraft.world.level;

public class ChunkPos {
}
