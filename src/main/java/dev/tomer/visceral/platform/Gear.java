/*
 * Answers questions about armour and tool stacks without exposing item classes: armour facts are
 * read only from ArmorItem, and tool level only from TieredItem and its Tier. Every non-armour
 * stack falls back to null, zero or Material.OTHER, and every non-tool to NONE, so callers can ask
 * about any stack or item without checking its type first. Tool levels come from vanilla's Tiers
 * enum where possible, and otherwise from the tier's incorrect-for-drops block tag.
 */
package dev.tomer.visceral.platform;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.block.Block;

/**
 * Armour and tool facts. Armour is anything that is an {@link ArmorItem}; its material is folded
 * into the vanilla materials of {@link Material}. A tool's level is {@code -1} for something that
 * is not a tool, vanilla's tier levels for the vanilla tiers, and for any other {@link Tier} the
 * level read off its drop tag, iron's level where the tag is not a vanilla one.
 */
public final class Gear {

    private Gear() {}

    public enum Material {
        LEATHER,
        CHAIN,
        IRON,
        GOLD,
        DIAMOND,
        TURTLE,
        NETHERITE,
        OTHER
    }

    /** {@link #toolLevel} for something that is not a tool; a real level starts at wood's 0. */
    public static final int NONE = -1;

    /** {@link #toolLevel} for gold tools. */
    public static final int GOLD_TOOL = -2;

    /** The slot the stack is worn in, or {@code null} if the stack is not armour. */
    @Nullable
    public static EquipmentSlot armourSlot(ItemStack stack) {
        // Returns the slot the armour item declares, so a helmet answers HEAD; isArmour is built
        // on this, so anything that yields null here counts as not armour.
        return stack.getItem() instanceof ArmorItem armor ? armor.getEquipmentSlot() : null;
    }

    public static boolean isArmour(ItemStack stack) {
        return armourSlot(stack) != null;
    }

    /** What the armour is made of, as one of the vanilla materials; {@link Material#OTHER} for
     * any other material or for a stack that is not armour. */
    public static Material material(ItemStack stack) {
        if (!(stack.getItem() instanceof ArmorItem armor)) {
            return Material.OTHER;
        }
        Holder<ArmorMaterial> m = armor.getMaterial();
        // Holders are compared by identity against vanilla's ArmorMaterials constants, so a modded
        // material with exactly iron's stats still maps to OTHER.
        return m == ArmorMaterials.LEATHER ? Material.LEATHER
                : m == ArmorMaterials.CHAIN ? Material.CHAIN
                : m == ArmorMaterials.IRON ? Material.IRON
                : m == ArmorMaterials.GOLD ? Material.GOLD
                : m == ArmorMaterials.DIAMOND ? Material.DIAMOND
                : m == ArmorMaterials.TURTLE ? Material.TURTLE
                : m == ArmorMaterials.NETHERITE ? Material.NETHERITE
                : Material.OTHER;
    }

    /**
     * Zero for non-armour, so summing over every equipment slot needs no type check.
     */
    public static double defense(ItemStack stack) {
        return stack.getItem() instanceof ArmorItem armor ? armor.getDefense() : 0;
    }

    public static double toughness(ItemStack stack) {
        return stack.getItem() instanceof ArmorItem armor ? armor.getToughness() : 0;
    }

    @Nullable
    public static ResourceLocation equipSound(ItemStack stack) {
        // Reads the equip sound event from the material holder and turns it into an id through
        // SoundRefs.id; this is null only when the stack is not armour.
        return stack.getItem() instanceof ArmorItem armor
                ? SoundRefs.id(armor.getMaterial().value().equipSound().value())
                : null;
    }

    /** Whether the item is a tiered tool. */
    public static boolean isTool(Item item) {
        return item instanceof TieredItem;
    }

    /** {@link #NONE} if not a tool; {@link #GOLD_TOOL} for gold; vanilla's 0..4 for the other
     * vanilla tiers; otherwise the level read off its drop tags. */
    public static int toolLevel(Item item) {
        if (!isTool(item)) {
            return NONE;
        }
        Tier t = ((TieredItem) item).getTier();
        // Gold is caught before the switch and reported as GOLD_TOOL, which sorts below NONE as a
        // plain number, so callers that rank tools must handle it separately.
        if (t == Tiers.GOLD) {
            return GOLD_TOOL;
        }
        // Vanilla tiers map straight to a level, from 0 for wood up to 4 for netherite.
        if (t instanceof Tiers tiers) {
            return switch (tiers) {
                case WOOD, GOLD -> 0;
                case STONE -> 1;
                case IRON -> 2;
                case DIAMOND -> 3;
                case NETHERITE -> 4;
            };
        }
        // For a modded tier, the level is inferred from which vanilla incorrect-for-drops tag it
        // uses: a tier carrying INCORRECT_FOR_DIAMOND_TOOL returns 3, as a diamond tool would.
        TagKey<Block> cannot = t.getIncorrectBlocksForDrops();
        if (cannot == BlockTags.INCORRECT_FOR_NETHERITE_TOOL) {
            return 4;
        }
        if (cannot == BlockTags.INCORRECT_FOR_DIAMOND_TOOL) {
            return 3;
        }
        if (cannot == BlockTags.INCORRECT_FOR_IRON_TOOL) {
            return 2;
        }
        if (cannot == BlockTags.INCORRECT_FOR_STONE_TOOL) {
            return 1;
        }
        // The wooden or gold tag gives 0; any other tag, such as a mod's own, falls back to iron's
        // 2.
        return cannot == BlockTags.INCORRECT_FOR_WOODEN_TOOL
                || cannot == BlockTags.INCORRECT_FOR_GOLD_TOOL ? 0 : 2;
    }
}
