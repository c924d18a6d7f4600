/*
 * Keeps a static list of listener entries in registration order and dispatches events to them. add
 * and the copy step in post share the class lock; dispatch runs on a snapshot, outside the lock.
 */
package dev.tomer.visceral.platform.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Type-keyed listener registry; {@link #post} runs the matching listeners from highest to lowest priority.
 */
final class LocalListeners {
	private record Entry(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Object> listener) {
	}

	private static final List<Entry> ALL = new ArrayList<>();

	private LocalListeners() {
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	static synchronized <T extends Event> void add(EventPriority priority, boolean receiveCanceled, Class<T> type, Consumer<T> listener) {
		ALL.add(new Entry(priority, receiveCanceled, type, (Consumer) listener));
	}

	static <T extends Event> T post(T event) {
		final List<Entry> all;
		synchronized (LocalListeners.class) {
			// Copying under the lock means listeners added during dispatch are not seen by this
			// post, and the loop cannot hit a concurrent modification.
			all = new ArrayList<>(ALL);
		}
		// One full pass per priority, so within a priority listeners run in registration order.
		for (final EventPriority p : EventPriority.values()) {
			for (final Entry e : all) {
				if (e.priority() != p) {
					continue;
				}
				// isInstance lets a listener for a supertype receive subtypes; one registered for
				// Event would get every post.
				if (!e.type().isInstance(event)) {
					continue;
				}
				// Cancel state is read before each listener, so once one cancels, later listeners
				// that do not receive canceled events are skipped.
				if (!event.isCanceled() || e.receiveCanceled()) {
					e.listener().accept(event);
				}
			}
		}
		return event;
	}
}
