/*
 * Stand-in for the host's net.minecraft.world.level.levelgen.FlatLevelSource: terrain of flat layers.
 */
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

/**
 * This stub only keeps the settings, while the game also builds a fixed biome source from them.
 */
public class FlatLevelSource extends ChunkGenerator {
    private final FlatLevelGeneratorSettings settings;

    public FlatLevelSource(FlatLevelGeneratorSettings settings) { this.settings = settings; }
    public FlatLevelGeneratorSettings settings() { return settings; }
}
