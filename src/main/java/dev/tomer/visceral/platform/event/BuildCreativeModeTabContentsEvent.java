/*
 * Lets listeners add entries to the creative tab named by tabKey. All three accept overloads end
 * in the one that hands an ItemStack to the sink, so each entry reaches the sink exactly once.
 */
package dev.tomer.visceral.platform.event;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Populates a creative inventory tab with entries, via {@link #accept}. */
public class BuildCreativeModeTabContentsEvent extends Event {
	private final ResourceKey<CreativeModeTab> tabKey;
	private final Consumer<ItemStack> sink;

	public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey, Consumer<ItemStack> sink) {
		this.tabKey = tabKey;
		this.sink = sink;
	}

	public ResourceKey<CreativeModeTab> getTabKey() {
		return this.tabKey;
	}

	public void accept(ItemStack stack) {
		this.sink.accept(stack);
	}

	/**
	 * Wraps the item in a new stack with the default count of one, then forwards it.
	 */
	public void accept(ItemLike item) {
		accept(new ItemStack(item));
	}

	/**
	 * The supplier is resolved at the moment accept is called, then sent through the ItemLike
	 * overload.
	 */
	public void accept(Supplier<? extends ItemLike> item) {
		accept(item.get());
	}
}
