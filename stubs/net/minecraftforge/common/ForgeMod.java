/*
 * Stand-in for the host's net.minecraftforge.common.ForgeMod: only the members the mod calls, the
 * loader's own attribute and fluid type.
 */
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.registries.RegistryObject;

public class ForgeMod {
    public static final RegistryObject<Attribute> SWIM_SPEED = RegistryObject.of(
            ResourceLocation.fromNamespaceAndPath("forge", "swim_speed"), new RangedAttribute("forge.swim_speed", 1.0, 0.0, 1024.0));
    public static final RegistryObject<FluidType> WATER_TYPE = RegistryObject.of(
            ResourceLocation.fromNamespaceAndPath("minecraft", "water"), new FluidType("water"));
}
