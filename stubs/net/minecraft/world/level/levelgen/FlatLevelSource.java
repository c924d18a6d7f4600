/*
 * Stand-in for the host's net.minecraft.world.level.levelgen.FlatLevelSource: only the members the mod calls.
 */
package net.minecraft.world.level.levelgen;

public class FlatLevelSource {
}
