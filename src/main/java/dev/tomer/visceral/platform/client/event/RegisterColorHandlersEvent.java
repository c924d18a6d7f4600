/*
 * Holds client colour-handler registration; the Item phase forwards each item colour handler and
 * its items to a sink supplied at construction.
 */
package dev.tomer.visceral.platform.client.event;

import dev.tomer.visceral.platform.event.Event;

import java.util.function.BiConsumer;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;

/** Client colour-handler registration. */
public class RegisterColorHandlersEvent extends Event {

	/** The item colour-handler registration phase. */
	public static class Item extends RegisterColorHandlersEvent {

		private final BiConsumer<ItemColor, ItemLike[]> sink;

		public Item(BiConsumer<ItemColor, ItemLike[]> sink) {
			this.sink = sink;
		}

		/**
		 * The varargs array is handed to the sink as-is, so with no items the sink gets an empty
		 * array.
		 */
		public void register(ItemColor itemColor, ItemLike... items) {
			sink.accept(itemColor, items);
		}
	}
}
