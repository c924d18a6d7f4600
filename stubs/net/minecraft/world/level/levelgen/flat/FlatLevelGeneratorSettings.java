/*
 * Stand-in for the host's net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings: only the members the mod calls.
 */
package net.minecraft.world.level.levelgen.flat;

public class FlatLevelGeneratorSettings {
}
