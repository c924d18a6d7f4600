/*
 * Stand-in for the Create mod's com.simibubi.create.foundation.damageTypes.CreateDamageSources: only
 * the members the mod calls. Damage from Create's machines, typed by Create's damage type ids; where
 * the level's registry lacks the type (no Create data loaded), the stand-in adds it.
 */
package com.simibubi.create.foundation.damageTypes;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;

public final class CreateDamageSources {
    private CreateDamageSources() {}

    public static DamageSource crush(Level level) {
        Registry<DamageType> types = level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE);
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("create", "crush"));
        return new DamageSource(types.getHolder(key).orElseGet(() -> types.register(key, new DamageType("create.crush", 0.1f))));
    }
}
