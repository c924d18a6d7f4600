/*
 * Stand-in for the host's net.minecraft.world.item.Tiers: the vanilla tool materials, with the host's numbers.
 */
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public enum Tiers implements Tier {
    WOOD(BlockTags.INCORRECT_FOR_WOODEN_TOOL, 59, 2.0F, 0.0F, 15),
    STONE(BlockTags.INCORRECT_FOR_STONE_TOOL, 131, 4.0F, 1.0F, 5),
    IRON(BlockTags.INCORRECT_FOR_IRON_TOOL, 250, 6.0F, 2.0F, 14),
    DIAMOND(BlockTags.INCORRECT_FOR_DIAMOND_TOOL, 1561, 8.0F, 3.0F, 10),
    GOLD(BlockTags.INCORRECT_FOR_GOLD_TOOL, 32, 12.0F, 0.0F, 22),
    NETHERITE(BlockTags.INCORRECT_FOR_NETHERITE_TOOL, 2031, 9.0F, 4.0F, 15);

    private final TagKey<Block> incorrect;
    private final int uses, enchantment;
    private final float speed, damage;

    /**
     * This stub keeps no repair ingredient, unlike the game's tiers, which each name the item that
     * repairs them.
     */
    Tiers(TagKey<Block> incorrect, int uses, float speed, float damage, int enchantment) { this.incorrect = incorrect; this.uses = uses; this.speed = speed; this.damage = damage; this.enchantment = enchantment; }
    @Override public int getUses() { return uses; }
    @Override public float getSpeed() { return speed; }
    @Override public float getAttackDamageBonus() { return damage; }
    @Override public TagKey<Block> getIncorrectBlocksForDrops() { return incorrect; }
    @Override public int getEnchantmentValue() { return enchantment; }
}
