/*
 * Stand-in for the host's net.minecraft.world.item.Items: the items the mod names, registered by id, with their
 * stack sizes and kinds as in the host.
 */
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public class Items {
    public static final Item AIR = register("air", new BlockItem(Blocks.AIR, new Item.Properties()));
    public static final Item CARVED_PUMPKIN = register("carved_pumpkin", new BlockItem(Blocks.CARVED_PUMPKIN, new Item.Properties()));
    /**
     * This is a plain item in the stub, unlike the game, where it places the jack o'lantern block.
     */
    public static final Item JACK_O_LANTERN = register("jack_o_lantern", new Item(new Item.Properties()));
    /**
     * This is a plain item in the stub, unlike the game, where it plants a pumpkin stem.
     */
    public static final Item PUMPKIN_SEEDS = register("pumpkin_seeds", new Item(new Item.Properties()));
    public static final Item ARROW = register("arrow", new ArrowItem(new Item.Properties()));
    public static final Item IRON_SWORD = register("iron_sword", new SwordItem(Tiers.IRON, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));
    public static final Item LEAD = register("lead", new Item(new Item.Properties()));
    public static final Item BONE = register("bone", new Item(new Item.Properties()));
    public static final Item BONE_MEAL = register("bone_meal", new Item(new Item.Properties()));
    public static final Item BUNDLE = register("bundle", new Item(new Item.Properties().stacksTo(1)));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item(new Item.Properties()));
    /**
     * These potions are plain items in this stub with no default potion contents, unlike the
     * game's potion items.
     */
    public static final Item POTION = register("potion", new Item(new Item.Properties().stacksTo(1)));
    public static final Item SPLASH_POTION = register("splash_potion", new Item(new Item.Properties().stacksTo(1)));
    public static final Item LINGERING_POTION = register("lingering_potion", new Item(new Item.Properties().stacksTo(1)));
    /**
     * This stub's milk bucket is a plain item; the game's is drunk, clears effects and leaves a
     * bucket.
     */
    public static final Item MILK_BUCKET = register("milk_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item(new Item.Properties().stacksTo(1)));
    /**
     * The foods from here down carry no food component in this stub, so none can be eaten, unlike
     * the game; rabbit hide and turtle scute are not foods anyway.
     */
    public static final Item SWEET_BERRIES = register("sweet_berries", new Item(new Item.Properties()));
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item(new Item.Properties()));
    public static final Item SPIDER_EYE = register("spider_eye", new Item(new Item.Properties()));
    public static final Item RABBIT_HIDE = register("rabbit_hide", new Item(new Item.Properties()));
    public static final Item TURTLE_SCUTE = register("turtle_scute", new Item(new Item.Properties()));
    public static final Item BEEF = register("beef", new Item(new Item.Properties()));
    public static final Item PORKCHOP = register("porkchop", new Item(new Item.Properties()));
    public static final Item MUTTON = register("mutton", new Item(new Item.Properties()));
    public static final Item CHICKEN = register("chicken", new Item(new Item.Properties()));
    public static final Item RABBIT = register("rabbit", new Item(new Item.Properties()));
    public static final Item COD = register("cod", new Item(new Item.Properties()));
    public static final Item SALMON = register("salmon", new Item(new Item.Properties()));
    public static final Item TROPICAL_FISH = register("tropical_fish", new Item(new Item.Properties()));
    public static final Item COOKED_COD = register("cooked_cod", new Item(new Item.Properties()));
    public static final Item COOKED_SALMON = register("cooked_salmon", new Item(new Item.Properties()));

    private static Item register(String id, Item item) { return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item); }
}
