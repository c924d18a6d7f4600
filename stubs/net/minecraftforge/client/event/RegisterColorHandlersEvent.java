/*
 * Stand-in for the host's net.minecraftforge.client.event.RegisterColorHandlersEvent: only the members the mod calls.
 */
package net.minecraftforge.client.event;

import java.util.function.BiConsumer;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;

public class RegisterColorHandlersEvent extends Event {
    public static class Item extends RegisterColorHandlersEvent {
        private final BiConsumer<ItemColor, ItemLike[]> sink;

        public Item(BiConsumer<ItemColor, ItemLike[]> sink) { this.sink = sink; }

        public void register(ItemColor color, ItemLike... items) { sink.accept(color, items); }
    }
}
