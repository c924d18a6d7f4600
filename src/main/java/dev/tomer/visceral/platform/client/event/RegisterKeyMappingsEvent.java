package dev.tomer.visceral.platform.client.event;

import dev.tomer.visceral.platform.event.Event;

import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;

/** Key mappings are registered; each register goes straight to the sink the loader supplies. */
public class RegisterKeyMappingsEvent extends Event {
	private final Consumer<KeyMapping> sink;

	public RegisterKeyMappingsEvent(Consumer<KeyMapping> sink) {
		this.sink = sink;
	}

	public void register(KeyMapping key) {
		sink.accept(key);
	}
}
