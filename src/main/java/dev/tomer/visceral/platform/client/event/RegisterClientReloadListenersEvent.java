/*
 * Lets listeners register client reload listeners by forwarding each one straight to a sink
 * supplied by whoever fires the event.
 */
package dev.tomer.visceral.platform.client.event;

import dev.tomer.visceral.platform.event.Event;

import java.util.function.Consumer;

import net.minecraft.server.packs.resources.PreparableReloadListener;

/** Client reload-listener registration; each listener is handed to the supplied sink. */
public class RegisterClientReloadListenersEvent extends Event {

	private final Consumer<PreparableReloadListener> sink;

	public RegisterClientReloadListenersEvent(Consumer<PreparableReloadListener> sink) {
		this.sink = sink;
	}

	/**
	 * Nothing is stored here; each call goes straight to the sink, so order and duplicates are up
	 * to the sink.
	 */
	public void registerReloadListener(PreparableReloadListener reloadListener) {
		sink.accept(reloadListener);
	}
}
