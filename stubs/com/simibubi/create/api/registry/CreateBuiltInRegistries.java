/*
 * Stand-in for the Create mod's com.simibubi.create.api.registry.CreateBuiltInRegistries: only the
 * members the mod calls. Create's own registries, here the one of fan processing types.
 */
package com.simibubi.create.api.registry;

import com.simibubi.create.content.kinetics.fan.processing.FanProcessingType;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreateBuiltInRegistries {
    public static final Registry<FanProcessingType> FAN_PROCESSING_TYPE =
            new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("create", "fan_processing_type")));

    private CreateBuiltInRegistries() {}
}
