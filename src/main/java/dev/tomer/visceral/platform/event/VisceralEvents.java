/*
 * Routes listener registration to two places: the static list in LocalListeners and the platform's
 * own event system. addListener writes to both, recordListener only to the local list, and
 * register and registerDeclared only to the platform. postLocal dispatches to the local list
 * alone, so it reaches only listeners added by addListener or recordListener.
 */
package dev.tomer.visceral.platform.event;

import dev.tomer.visceral.platform.Platform;

import java.util.function.Consumer;

/**
 * Entry point for registering event listeners. Listeners added here are recorded locally and also
 * handed to the platform's event system.
 */
public final class VisceralEvents {
	private VisceralEvents() {
	}

	/**
	 * Registers the event handlers of a holder class with the platform.
	 */
	public static void register(final Class<?> holder) {
		Platform.events().register(holder);
	}

	/**
	 * Registers the declared event handlers of a holder class with the platform.
	 */
	public static void registerDeclared(final Class<?> holder) {
		Platform.events().registerDeclared(holder);
	}

	/** Adds a listener at normal priority that does not receive canceled events. */
	public static <T extends Event> void addListener(final Class<T> type, final Consumer<T> listener) {
		// Written to both places, so the listener is reached by postLocal and by whatever the
		// platform dispatches.
		LocalListeners.add(EventPriority.NORMAL, false, type, listener);
		Platform.events().addListener(EventPriority.NORMAL, false, type, listener);
	}

	/** Adds a listener with the given priority and cancellation handling. */
	public static <T extends Event> void addListener(final EventPriority priority, final boolean receiveCanceled, final Class<T> type, final Consumer<T> listener) {
		LocalListeners.add(priority, receiveCanceled, type, listener);
		Platform.events().addListener(priority, receiveCanceled, type, listener);
	}

	/** Posts an event to the locally recorded listeners only. */
	public static <T extends Event> T postLocal(final T event) {
		// Returns the same instance it was given, so callers can read its cancel state or fields
		// after dispatch.
		return LocalListeners.post(event);
	}

	/** Records a listener locally without handing it to the platform. */
	public static <T extends Event> void recordListener(
		EventPriority priority, boolean receiveCanceled, Class<T> type,
		Consumer<T> listener
	) {
		// Listeners added only here are reached solely through postLocal.
		LocalListeners.add(priority, receiveCanceled, type, listener);
	}
}
