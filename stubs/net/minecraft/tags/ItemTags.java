/*
 * Stand-in for the host's net.minecraft.tags.ItemTags: the tags the mod names. Their members come from the packs' tag data, the game's own in stubs/data among them.
 */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemTags {
    public static final TagKey<Item> AXES = bind("axes");
    public static final TagKey<Item> FISHES = bind("fishes");
    public static final TagKey<Item> HOES = bind("hoes");
    public static final TagKey<Item> MEAT = bind("meat");
    public static final TagKey<Item> PICKAXES = bind("pickaxes");
    public static final TagKey<Item> SHOVELS = bind("shovels");
    public static final TagKey<Item> SWORDS = bind("swords");
    public static final TagKey<Item> WOOL = bind("wool");

    private static TagKey<Item> bind(String name) { return create(ResourceLocation.withDefaultNamespace(name)); }
    public static TagKey<Item> create(ResourceLocation id) { return TagKey.create(Registries.ITEM, id); }
}
