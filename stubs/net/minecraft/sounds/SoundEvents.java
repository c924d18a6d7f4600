/*
 * Stand-in for the host's net.minecraft.sounds.SoundEvents: the sounds the mod names, registered by id; those the
 * host hands out as holders are holders here too.
 */
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only the sounds declared here are registered, so any other vanilla sound id is absent from the
 * sound registry in this stub, unlike the game, whose SoundEvents registers every vanilla sound.
 */
public class SoundEvents {
    public static final SoundEvent AMETHYST_BLOCK_BREAK = register("block.amethyst_block.break");
    public static final SoundEvent AMETHYST_BLOCK_FALL = register("block.amethyst_block.fall");
    public static final SoundEvent AMETHYST_BLOCK_HIT = register("block.amethyst_block.hit");
    public static final SoundEvent AMETHYST_CLUSTER_BREAK = register("block.amethyst_cluster.break");
    public static final SoundEvent ANVIL_LAND = register("block.anvil.land");
    public static final SoundEvent ANVIL_PLACE = register("block.anvil.place");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_CHAIN = holder("item.armor.equip_chain");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_DIAMOND = holder("item.armor.equip_diamond");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_GOLD = holder("item.armor.equip_gold");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_IRON = holder("item.armor.equip_iron");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_LEATHER = holder("item.armor.equip_leather");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_NETHERITE = holder("item.armor.equip_netherite");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_TURTLE = holder("item.armor.equip_turtle");
    public static final SoundEvent BEE_STING = register("entity.bee.sting");
    public static final SoundEvent BONE_BLOCK_HIT = register("block.bone_block.hit");
    public static final SoundEvent BRUSH_GENERIC = register("item.brush.generic");
    public static final SoundEvent CHAIN_BREAK = register("block.chain.break");
    public static final SoundEvent CHAIN_HIT = register("block.chain.hit");
    public static final SoundEvent CREEPER_PRIMED = register("entity.creeper.primed");
    public static final SoundEvent CROSSBOW_LOADING_MIDDLE = register("item.crossbow.loading_middle");
    public static final SoundEvent DEEPSLATE_BREAK = register("block.deepslate.break");
    public static final SoundEvent DEEPSLATE_FALL = register("block.deepslate.fall");
    public static final SoundEvent DEEPSLATE_HIT = register("block.deepslate.hit");
    public static final SoundEvent DEEPSLATE_STEP = register("block.deepslate.step");
    public static final SoundEvent ELYTRA_FLYING = register("item.elytra.flying");
    public static final SoundEvent ENDERMAN_TELEPORT = register("entity.enderman.teleport");
    public static final SoundEvent ENDER_DRAGON_FLAP = register("entity.ender_dragon.flap");
    public static final SoundEvent FIREWORK_ROCKET_BLAST = register("entity.firework_rocket.blast");
    public static final SoundEvent FIREWORK_ROCKET_LARGE_BLAST = register("entity.firework_rocket.large_blast");
    public static final SoundEvent FIREWORK_ROCKET_LAUNCH = register("entity.firework_rocket.launch");
    public static final SoundEvent FIREWORK_ROCKET_TWINKLE = register("entity.firework_rocket.twinkle");
    public static final SoundEvent FIRE_EXTINGUISH = register("block.fire.extinguish");
    public static final SoundEvent GENERIC_EXPLODE = register("entity.generic.explode");
    public static final SoundEvent GLASS_BREAK = register("block.glass.break");
    public static final SoundEvent GLASS_HIT = register("block.glass.hit");
    public static final SoundEvent GLASS_PLACE = register("block.glass.place");
    public static final SoundEvent HONEY_BLOCK_SLIDE = register("block.honey_block.slide");
    public static final SoundEvent IRON_GOLEM_HURT = register("entity.iron_golem.hurt");
    public static final SoundEvent IRON_GOLEM_STEP = register("entity.iron_golem.step");
    public static final SoundEvent ITEM_BREAK = register("entity.item.break");
    public static final SoundEvent ITEM_PICKUP = register("entity.item.pickup");
    public static final SoundEvent LAVA_EXTINGUISH = register("block.lava.extinguish");
    public static final SoundEvent LEASH_KNOT_BREAK = register("entity.leash_knot.break");
    public static final SoundEvent LEASH_KNOT_PLACE = register("entity.leash_knot.place");
    public static final SoundEvent MAGMA_CUBE_SQUISH = register("entity.magma_cube.squish");
    public static final SoundEvent MAGMA_CUBE_SQUISH_SMALL = register("entity.magma_cube.squish_small");
    public static final SoundEvent NETHERITE_BLOCK_FALL = register("block.netherite_block.fall");
    public static final SoundEvent PLAYER_ATTACK_STRONG = register("entity.player.attack.strong");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = register("entity.player.attack.sweep");
    public static final SoundEvent PLAYER_BREATH = register("entity.player.breath");
    public static final SoundEvent PUMPKIN_CARVE = register("block.pumpkin.carve");
    public static final SoundEvent SAND_BREAK = register("block.sand.break");
    public static final SoundEvent SAND_FALL = register("block.sand.fall");
    public static final SoundEvent SAND_HIT = register("block.sand.hit");
    public static final SoundEvent SAND_PLACE = register("block.sand.place");
    public static final SoundEvent SAND_STEP = register("block.sand.step");
    public static final SoundEvent SHEEP_SHEAR = register("entity.sheep.shear");
    public static final SoundEvent SHIELD_BLOCK = register("item.shield.block");
    public static final SoundEvent SILVERFISH_DEATH = register("entity.silverfish.death");
    public static final SoundEvent SILVERFISH_STEP = register("entity.silverfish.step");
    public static final SoundEvent SKELETON_AMBIENT = register("entity.skeleton.ambient");
    public static final SoundEvent SKELETON_DEATH = register("entity.skeleton.death");
    public static final SoundEvent SKELETON_HURT = register("entity.skeleton.hurt");
    public static final SoundEvent SLIME_BLOCK_BREAK = register("block.slime_block.break");
    public static final SoundEvent SLIME_JUMP = register("entity.slime.jump");
    public static final SoundEvent SLIME_SQUISH = register("entity.slime.squish");
    public static final SoundEvent SLIME_SQUISH_SMALL = register("entity.slime.squish_small");
    public static final Holder.Reference<SoundEvent> SOUL_ESCAPE = holder("particle.soul_escape");
    public static final SoundEvent SPLASH_POTION_THROW = register("entity.splash_potion.throw");
    public static final SoundEvent STONE_BREAK = register("block.stone.break");
    public static final SoundEvent STONE_HIT = register("block.stone.hit");
    public static final SoundEvent TOTEM_USE = register("item.totem.use");
    public static final SoundEvent TRIDENT_HIT = register("item.trident.hit");
    public static final SoundEvent TRIDENT_THROW = register("item.trident.throw");
    public static final SoundEvent TURTLE_EGG_CRACK = register("block.turtle_egg.crack");
    public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = holder("ui.button.click");
    public static final SoundEvent WARDEN_SONIC_BOOM = register("entity.warden.sonic_boom");
    public static final SoundEvent WARDEN_STEP = register("entity.warden.step");
    public static final SoundEvent WOOD_BREAK = register("block.wood.break");
    public static final SoundEvent WOOL_HIT = register("block.wool.hit");
    public static final SoundEvent WOOL_PLACE = register("block.wool.place");
    public static final SoundEvent WOOL_STEP = register("block.wool.step");
    public static final SoundEvent ZOMBIE_AMBIENT = register("entity.zombie.ambient");
    public static final SoundEvent ZOMBIE_ATTACK_WOODEN_DOOR = register("entity.zombie.attack_wooden_door");
    public static final SoundEvent ZOMBIE_HURT = register("entity.zombie.hurt");
    public static final SoundEvent ZOMBIE_VILLAGER_AMBIENT = register("entity.zombie_villager.ambient");
    public static final SoundEvent ZOMBIE_VILLAGER_CONVERTED = register("entity.zombie_villager.converted");
    public static final SoundEvent ZOMBIE_VILLAGER_CURE = register("entity.zombie_villager.cure");

    private static SoundEvent register(String id) {
        ResourceLocation at = ResourceLocation.withDefaultNamespace(id);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, at, SoundEvent.createVariableRangeEvent(at));
    }

    private static Holder.Reference<SoundEvent> holder(String id) {
        ResourceLocation at = ResourceLocation.withDefaultNamespace(id);
        return BuiltInRegistries.SOUND_EVENT.register(net.minecraft.resources.ResourceKey.create(BuiltInRegistries.SOUND_EVENT.key(), at), SoundEvent.createVariableRangeEvent(at));
    }
}
