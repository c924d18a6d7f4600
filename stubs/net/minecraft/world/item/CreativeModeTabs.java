/*
 * Stand-in for the host's net.minecraft.world.item.CreativeModeTabs: the vanilla creative tabs the mod names. The search tab lists the other registered tabs' stacks.
 */
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> NATURAL_BLOCKS = key("natural_blocks");
    public static final ResourceKey<CreativeModeTab> COMBAT = key("combat");
    public static final ResourceKey<CreativeModeTab> FOOD_AND_DRINKS = key("food_and_drinks");
    public static final ResourceKey<CreativeModeTab> SPAWN_EGGS = key("spawn_eggs");
    /**
     * The search tab is kept out of the tab registry in this stub, unlike the game, which
     * registers it under its own key.
     */
    private static final CreativeModeTab SEARCH = CreativeModeTab.builder().title(Component.translatable("itemGroup.search"))
        .displayItems((params, out) -> {
            for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) { tab.buildContents(params); tab.getDisplayItems().forEach(out::accept); }
        }).build();

    public static CreativeModeTab searchTab() { return SEARCH; }

    private static ResourceKey<CreativeModeTab> key(String name) { return ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace(name)); }
}
