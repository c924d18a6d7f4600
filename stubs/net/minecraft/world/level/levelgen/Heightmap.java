/*
 * Stand-in for the host's net.minecraft.world.level.levelgen.Heightmap: the kinds of height map the mod names.
 */
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types { MOTION_BLOCKING, WORLD_SURFACE }
}
