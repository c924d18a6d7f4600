/*
 * Lets listeners attach ItemDecorators to items by passing each pair to a BiConsumer supplied at
 * construction.
 */
package dev.tomer.visceral.platform.client.event;

import dev.tomer.visceral.platform.event.Event;

import java.util.function.BiConsumer;

import net.minecraft.world.level.ItemLike;

/** Registers {@link ItemDecorator}s for items. */
public class RegisterItemDecorationsEvent extends Event {

	private final BiConsumer<ItemLike, ItemDecorator> register;

	public RegisterItemDecorationsEvent(BiConsumer<ItemLike, ItemDecorator> register) {
		this.register = register;
	}

	/**
	 * Nothing is kept locally; the pair goes straight to the supplied consumer, which decides what
	 * repeated items do.
	 */
	public void register(ItemLike item, ItemDecorator decorator) {
		this.register.accept(item, decorator);
	}
}
