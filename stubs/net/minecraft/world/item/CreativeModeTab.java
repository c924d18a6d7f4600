/*
 * Stand-in for the host's net.minecraft.world.item.CreativeModeTab: a creative inventory tab and the stacks it lists, only the members the mod calls.
 */
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component title;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;
    private List<ItemStack> displayItems = List.of();

    private CreativeModeTab(Component title, Supplier<ItemStack> icon, DisplayItemsGenerator generator) { this.title = title; this.icon = icon; this.generator = generator; }

    public static Builder builder() { return new Builder(); }
    public Component getDisplayName() { return title; }
    public List<ItemStack> getDisplayItems() { return displayItems; }
    public void buildContents(ItemDisplayParameters params) {
        List<ItemStack> out = new ArrayList<>();
        // This stub keeps duplicate stacks and stacks of more than one item, unlike the game's tab
        // builder, which throws on either.
        generator.accept(params, stack -> out.add(stack));
        displayItems = out;
    }

    /** The features, permission and registries the tab's contents are listed for; features are not used by the stand-in. */
    public record ItemDisplayParameters(Object enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {}

    public interface Output {
        void accept(ItemStack stack);
        default void accept(ItemLike item) { accept(new ItemStack(item)); }
    }

    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters params, Output out);
    }

    public static class Builder {
        private Component title = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator generator = (p, o) -> {};

        public Builder title(Component title) { this.title = title; return this; }
        public Builder icon(Supplier<ItemStack> icon) { this.icon = icon; return this; }
        public Builder displayItems(DisplayItemsGenerator generator) { this.generator = generator; return this; }
        public CreativeModeTab build() { return new CreativeModeTab(title, icon, generator); }
    }
}
