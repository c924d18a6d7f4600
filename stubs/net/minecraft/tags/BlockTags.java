/*
 * Stand-in for the host's net.minecraft.tags.BlockTags: the tags the mod names. Their members come from the packs' tag data, the game's own in stubs/data among them.
 */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Keys for the block tags the mod tests; create builds a fresh key each call, not a shared
 * interned one as the game does, so compare keys with equals, not ==.
 */
public class BlockTags {
    public static final TagKey<Block> BASE_STONE_NETHER = create("base_stone_nether");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<Block> CAMPFIRES = create("campfires");
    public static final TagKey<Block> CLIMBABLE = create("climbable");
    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> DRAGON_IMMUNE = create("dragon_immune");
    public static final TagKey<Block> FENCES = create("fences");
    public static final TagKey<Block> FIRE = create("fire");
    public static final TagKey<Block> ICE = create("ice");
    public static final TagKey<Block> INCORRECT_FOR_DIAMOND_TOOL = create("incorrect_for_diamond_tool");
    public static final TagKey<Block> INCORRECT_FOR_GOLD_TOOL = create("incorrect_for_gold_tool");
    public static final TagKey<Block> INCORRECT_FOR_IRON_TOOL = create("incorrect_for_iron_tool");
    public static final TagKey<Block> INCORRECT_FOR_NETHERITE_TOOL = create("incorrect_for_netherite_tool");
    public static final TagKey<Block> INCORRECT_FOR_STONE_TOOL = create("incorrect_for_stone_tool");
    public static final TagKey<Block> INCORRECT_FOR_WOODEN_TOOL = create("incorrect_for_wooden_tool");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = create("mineable/pickaxe");
    public static final TagKey<Block> NYLIUM = create("nylium");
    public static final TagKey<Block> SAND = create("sand");
    public static final TagKey<Block> SNOW = create("snow");
    public static final TagKey<Block> TERRACOTTA = create("terracotta");
    public static final TagKey<Block> WALLS = create("walls");
    public static final TagKey<Block> WITHER_IMMUNE = create("wither_immune");

    private static TagKey<Block> create(String name) { return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name)); }
}
