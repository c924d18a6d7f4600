/*
 * Stand-in for the host's net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings: a flat world's layers and biome, only the members the mod calls.
 */
package net.minecraft.world.level.levelgen.flat;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;

public record FlatLevelGeneratorSettings(List<FlatLayerInfo> layers, Holder<Biome> biome) {
    /** A flat world of bedrock under stone; the biome comes with withBiomeAndLayers. */
    public static FlatLevelGeneratorSettings getDefault(HolderLookup<Biome> biomes, HolderLookup<Object> structureSets, HolderLookup<Object> placedFeatures) {
        return new FlatLevelGeneratorSettings(List.of(new FlatLayerInfo(1, Blocks.BEDROCK), new FlatLayerInfo(3, Blocks.STONE)), null);
    }

    public FlatLevelGeneratorSettings withBiomeAndLayers(List<FlatLayerInfo> layers, Optional<?> structures, Holder<Biome> biome) { return new FlatLevelGeneratorSettings(layers, biome); }
}
