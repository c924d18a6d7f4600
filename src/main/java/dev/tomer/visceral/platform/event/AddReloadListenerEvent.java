/*
 * Lets listeners add resource reload listeners by passing each one straight to a sink supplied at
 * construction.
 */
package dev.tomer.visceral.platform.event;

import java.util.function.Consumer;

import net.minecraft.server.packs.resources.PreparableReloadListener;

/** Resource-reload listener registration; each listener is handed to the supplied sink. */
public class AddReloadListenerEvent extends Event {
	private final Consumer<PreparableReloadListener> sink;

	public AddReloadListenerEvent(Consumer<PreparableReloadListener> sink) {
		this.sink = sink;
	}

	/**
	 * Nothing is kept or deduplicated here; each call goes straight to the sink.
	 */
	public void addListener(PreparableReloadListener listener) {
		this.sink.accept(listener);
	}
}
