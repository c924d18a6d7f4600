/*
 * Stand-in for the host's net.minecraftforge.client.event.RegisterItemDecorationsEvent: only the members the mod calls.
 */
package net.minecraftforge.client.event;

import java.util.function.BiConsumer;

import net.minecraft.world.level.ItemLike;
import net.minecraftforge.client.IItemDecorator;
import net.minecraftforge.eventbus.api.Event;

public class RegisterItemDecorationsEvent extends Event {
    private final BiConsumer<ItemLike, IItemDecorator> sink;

    public RegisterItemDecorationsEvent(BiConsumer<ItemLike, IItemDecorator> sink) { this.sink = sink; }

    public void register(ItemLike item, IItemDecorator decorator) { sink.accept(item, decorator); }
}
