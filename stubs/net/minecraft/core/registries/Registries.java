/*
 * Stand-in for the host's net.minecraft.core.registries.Registries: the keys of the registries, only those the mod
 * names. The kinds of world generation data the mod only passes along are typed as Object.
 */
package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.sounds.SoundEvent;

/**
 * Besides the keys, this stub defines DATA, a list of data-pack registries that the host's
 * Registries class does not have.
 */
public class Registries {
    public static final ResourceKey<Registry<Block>> BLOCK = key("block");
    public static final ResourceKey<Registry<Item>> ITEM = key("item");
    public static final ResourceKey<Registry<Fluid>> FLUID = key("fluid");
    public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPE = key("entity_type");
    public static final ResourceKey<Registry<BlockEntityType<?>>> BLOCK_ENTITY_TYPE = key("block_entity_type");
    public static final ResourceKey<Registry<SoundEvent>> SOUND_EVENT = key("sound_event");
    public static final ResourceKey<Registry<MobEffect>> MOB_EFFECT = key("mob_effect");
    public static final ResourceKey<Registry<CreativeModeTab>> CREATIVE_MODE_TAB = key("creative_mode_tab");
    public static final ResourceKey<Registry<DamageType>> DAMAGE_TYPE = key("damage_type");
    public static final ResourceKey<Registry<Enchantment>> ENCHANTMENT = key("enchantment");
    public static final ResourceKey<Registry<Biome>> BIOME = key("worldgen/biome");
    public static final ResourceKey<Registry<Level>> DIMENSION = key("dimension");
    public static final ResourceKey<Registry<WorldPreset>> WORLD_PRESET = key("worldgen/world_preset");
    public static final ResourceKey<Registry<Object>> STRUCTURE_SET = key("worldgen/structure_set");
    public static final ResourceKey<Registry<Object>> PLACED_FEATURE = key("worldgen/placed_feature");

    /** The registries a data pack fills, one set per game. */
    public static final List<ResourceKey<? extends Registry<?>>> DATA = List.of(DAMAGE_TYPE, ENCHANTMENT, BIOME, DIMENSION, WORLD_PRESET, STRUCTURE_SET, PLACED_FEATURE);

    private static <T> ResourceKey<Registry<T>> key(String name) { return ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace(name)); }
}
