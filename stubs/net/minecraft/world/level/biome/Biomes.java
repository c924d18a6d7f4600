/*
 * Stand-in for the host's net.minecraft.world.level.biome.Biomes: the keys of the biomes the mod names.
 */
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Biomes {
    public static final ResourceKey<Biome> PLAINS = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("plains"));
}
