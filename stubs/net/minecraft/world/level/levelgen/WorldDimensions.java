/*
 * Stand-in for the host's net.minecraft.world.level.levelgen.WorldDimensions: the terrain generator of each dimension of a new world.
 */
package net.minecraft.world.level.levelgen;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record WorldDimensions(Map<ResourceKey<Level>, ChunkGenerator> dimensions) {
    public WorldDimensions replaceOverworldGenerator(RegistryAccess registries, ChunkGenerator generator) {
        Map<ResourceKey<Level>, ChunkGenerator> out = new HashMap<>(dimensions);
        out.put(Level.OVERWORLD, generator);
        return new WorldDimensions(out);
    }
}
