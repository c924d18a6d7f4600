/*
 * Stand-in for the host's net.minecraft.world.level.levelgen.presets.WorldPresets: the keys of the presets the mod names.
 */
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class WorldPresets {
    public static final ResourceKey<WorldPreset> FLAT = ResourceKey.create(Registries.WORLD_PRESET, ResourceLocation.withDefaultNamespace("flat"));
}
