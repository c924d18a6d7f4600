/*
 * Stand-in for the host's net.minecraft.tags.FluidTags: the fluid tags the mod names.
 */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public class FluidTags {
    public static final TagKey<Fluid> WATER = TagKey.create(Registries.FLUID, ResourceLocation.withDefaultNamespace("water"));
    public static final TagKey<Fluid> LAVA = TagKey.create(Registries.FLUID, ResourceLocation.withDefaultNamespace("lava"));
}
