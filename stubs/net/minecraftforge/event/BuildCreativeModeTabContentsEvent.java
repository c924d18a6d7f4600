/*
 * Stand-in for the host's net.minecraftforge.event.BuildCreativeModeTabContentsEvent: posted on the
 * mod bus while a creative tab is filled; each stack accepted goes into the tab's list.
 */
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event implements CreativeModeTab.Output {
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) { this.tabKey = tabKey; }

    public ResourceKey<CreativeModeTab> getTabKey() { return tabKey; }

    @Override
    public void accept(ItemStack stack) { entries.add(stack); }
}
