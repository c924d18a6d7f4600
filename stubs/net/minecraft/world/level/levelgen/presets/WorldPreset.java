/*
 * Stand-in for the host's net.minecraft.world.level.levelgen.presets.WorldPreset: a kind of world offered on the create-world screen.
 */
package net.minecraft.world.level.levelgen.presets;

import java.util.Map;

import net.minecraft.world.level.levelgen.WorldDimensions;

public class WorldPreset {
    public WorldDimensions createWorldDimensions() { return new WorldDimensions(Map.of()); }
}
