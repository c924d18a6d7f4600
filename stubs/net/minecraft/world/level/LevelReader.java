/*
 * Stand-in for the host's net.minecraft.world.level.LevelReader: only named by a mixin's handler.
 */
package net.minecraft.world.level;

public interface LevelReader {
}
