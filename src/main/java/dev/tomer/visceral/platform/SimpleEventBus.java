/*
 * Dispatches Visceral's own events to listeners stored per priority, calling them in the
 * declaration order of EventPriority and, within a priority, in the order they were added. post
 * looks up the listeners for the event's runtime class in a lazily built cache, and each
 * addListener clears that cache so the next lookup rebuilds it. The raw methods for other mods'
 * events always throw, and isEventClass always answers false.
 */
package dev.tomer.visceral.platform;

import dev.tomer.visceral.platform.event.Event;
import dev.tomer.visceral.platform.event.EventPriority;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The Visceral-owned event bus. Listeners are kept per priority and dispatched in priority order. The raw methods for
 * other mods' events are not supported here and throw.
 */
public class SimpleEventBus implements EventBridge {
  /**
   * type is matched with isAssignableFrom, so a listener registered for a supertype also receives
   * every subclass event.
   */
  private record Listener(boolean receiveCanceled, Class<?> type, Consumer<Event> consumer) {}

  /**
   * Filled for every priority in the constructor, so get(priority) never returns null.
   */
  private final Map<EventPriority, List<Listener>> listeners = new EnumMap<>(EventPriority.class);
  /**
   * Holds each event class's matching listeners, already in dispatch order.
   */
  private final Map<Class<?>, List<Listener>> byClass = new ConcurrentHashMap<>();

  public SimpleEventBus() {
    for (EventPriority p : EventPriority.values()) listeners.put(p, new CopyOnWriteArrayList<>());
  }

  /** Adding a listener drops the per-class cache so it is rebuilt on the next lookup. */
  @Override
  @SuppressWarnings("unchecked")
  public synchronized <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> type, Consumer<T> listener) {
    // The unchecked cast holds at dispatch because collect hands a listener only events whose
    // class is assignable to its type.
    listeners.get(priority).add(new Listener(receiveCanceled, type, (Consumer<Event>) listener));
    byClass.clear();
  }

  /**
   * Once the event is canceled, listeners that do not receive canceled events are skipped.
   *
   * @return whether it is canceled
   */
  public boolean post(Event event) {
    // Cancellation is checked before each listener, so if an early listener cancels, later
    // listeners without receiveCanceled are skipped while later ones with it still run.
    for (Listener l : byClass.computeIfAbsent(event.getClass(), this::collect)) {
      if (event.isCanceled() && !l.receiveCanceled()) continue;
      l.consumer().accept(event);
    }
    return event.isCanceled();
  }

  /** uses the same per-class cache as posting */
  public boolean hasListeners(Class<? extends Event> type) {
    // Querying a class with no listeners caches an empty list, which stays until the next
    // addListener.
    return !byClass.computeIfAbsent(type, this::collect).isEmpty();
  }

  /**
   * Shares the lock with addListener; a listener for Event and one for a subclass both land in the
   * subclass's list, ordered by priority.
   */
  private synchronized List<Listener> collect(Class<?> eventClass) {
    List<Listener> out = new ArrayList<>();
    for (EventPriority p : EventPriority.values())
      for (Listener l : listeners.get(p)) if (l.type().isAssignableFrom(eventClass)) out.add(l);
    return out;
  }

  @Override
  public boolean isEventClass(Class<?> type) {
    return false;
  }

  @Override
  public void addRawListener(EventPriority priority, Class<?> eventClass, Consumer<Object> listener) {
    throw new UnsupportedOperationException("Visceral: this loader has no bus for other mods' events (" + eventClass.getName() + ")");
  }

  @Override
  public void cancelRaw(Object event) {
    throw new UnsupportedOperationException("Visceral: this loader has no bus for other mods' events");
  }
}
