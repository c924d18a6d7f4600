/*
 * Stand-in for the host's net.minecraft.world.level.levelgen.presets.WorldPreset: only the members the mod calls.
 */
package net.minecraft.world.level.levelgen.presets;

public class WorldPreset {
}
