/*
 * Changes the world dimensions the game test server builds. Vanilla's preset result is still
 * created, but its overworld generator is swapped for a flat one. The flat settings start from the
 * default flat settings, looked up in the datapack worldgen registries the loading lambda
 * receives, so biome, structure set and placed feature references resolve against the same
 * registries the world is built from.
 */
package dev.tomer.visceral.forge.mixin;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.server.WorldLoader;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The ground the test world is made of: the overworld becomes a flat plains world of one bedrock layer
 * under 120 layers of stone, built from the datapack's own worldgen registries.
 */
@Mixin(GameTestServer.class)
public abstract class GameTestWorldMixin {
    /**
     * The target is the lambda inside create. remap = false applies to that lambda name, while the
     * call inside it is still remapped. With require = 0, nothing changes if the lambda is not
     * found. The trailing settings and context parameters are the lambda's own arguments, which
     * the redirect receives after the call's receiver.
     */
    @Redirect(
        method = "lambda$create$1", require = 0, remap = false,
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/presets/WorldPreset;createWorldDimensions()Lnet/minecraft/world/level/levelgen/WorldDimensions;", remap = true)
    )
    private static WorldDimensions visceral$stoneWorld(
            final WorldPreset preset, final LevelSettings settings, final WorldLoader.DataLoadContext context
    ) {
        // Vanilla's dimensions are still created from the preset, so every dimension except the
        // overworld stays as the preset makes it.
        final WorldDimensions flat = preset.createWorldDimensions();
        final RegistryAccess.Frozen worldgen = context.datapackWorldgen();
        final HolderLookup.RegistryLookup<Biome> biomes = worldgen.lookupOrThrow(Registries.BIOME);

        // Layers are listed from the bottom up: one bedrock layer at the floor, then 120 layers of
        // stone, which makes the ground 121 blocks thick. The whole world uses the plains biome.
        final FlatLevelGeneratorSettings stone = FlatLevelGeneratorSettings.getDefault(
            biomes,
            worldgen.lookupOrThrow(Registries.STRUCTURE_SET),
            worldgen.lookupOrThrow(Registries.PLACED_FEATURE)
        )
            .withBiomeAndLayers(List.of(
                new FlatLayerInfo(1, Blocks.BEDROCK),
                new FlatLayerInfo(120, Blocks.STONE)
            ), Optional.empty(), biomes.getOrThrow(Biomes.PLAINS));

        // Only the overworld's generator is replaced; the same worldgen registry access is passed
        // along with it.
        return flat.replaceOverworldGenerator(worldgen, new FlatLevelSource(stone));
    }
}
