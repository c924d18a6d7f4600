/*
 * Stand-in for the host's net.minecraft.world.damagesource.DamageTypes: only the members the mod calls.
 */
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only some of the game's damage type keys, each made from its name under the default
 * namespace.
 */
public interface DamageTypes {
    ResourceKey<DamageType> ARROW = key("arrow");
    ResourceKey<DamageType> CRAMMING = key("cramming");
    ResourceKey<DamageType> DRAGON_BREATH = key("dragon_breath");
    ResourceKey<DamageType> DROWN = key("drown");
    ResourceKey<DamageType> EXPLOSION = key("explosion");
    ResourceKey<DamageType> FALL = key("fall");
    ResourceKey<DamageType> FLY_INTO_WALL = key("fly_into_wall");
    ResourceKey<DamageType> FREEZE = key("freeze");
    ResourceKey<DamageType> GENERIC = key("generic");
    ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    ResourceKey<DamageType> HOT_FLOOR = key("hot_floor");
    ResourceKey<DamageType> IN_FIRE = key("in_fire");
    ResourceKey<DamageType> IN_WALL = key("in_wall");
    ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic");
    ResourceKey<DamageType> LAVA = key("lava");
    ResourceKey<DamageType> MAGIC = key("magic");
    ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    ResourceKey<DamageType> ON_FIRE = key("on_fire");
    ResourceKey<DamageType> OUTSIDE_BORDER = key("outside_border");
    ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");
    ResourceKey<DamageType> SONIC_BOOM = key("sonic_boom");
    ResourceKey<DamageType> STARVE = key("starve");
    ResourceKey<DamageType> THORNS = key("thorns");
    ResourceKey<DamageType> TRIDENT = key("trident");
    ResourceKey<DamageType> WITHER = key("wither");

    static ResourceKey<DamageType> key(String name) { return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name)); }
}
