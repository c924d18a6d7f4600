/*
 * Lets each loader accept listeners written against Visceral's own event types. A loader supplies
 * the typed and raw listener calls. The default register methods scan a class for @SubscribeEvent
 * statics, check each signature and turn the method into a MethodHandle. They pass it to the
 * private register, which wraps it as a Consumer, records it with VisceralEvents and then gives it
 * to addListener.
 */
package dev.tomer.visceral.platform;

import dev.tomer.visceral.platform.event.Event;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.VisceralEvents;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.function.Consumer;

/**
 * The loaders' hooks for code written against the {@link dev.tomer.visceral.platform.event}
 * types rather than their own.
 * <p>
 * A small interface each loader fills in once. {@link #register} and
 * {@link #registerDeclared} take the annotation route, recording each listener with
 * {@link VisceralEvents} and handing it to the loader.
 */
public interface EventBridge {
  /**
   * Listen to an event class, at one priority, receiving cancelled events or not.
   */
  <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled,
                                     Class<T> type, Consumer<T> listener);

  /**
   * Whether {@code type} is an event class the loader can listen to.
   */
  boolean isEventClass(Class<?> type);

  /**
   * Raw hooks, untyped.
   */
  void addRawListener(EventPriority priority, Class<?> type, Consumer<Object> listener);

  void cancelRaw(Object event);

  /**
   * Registers every public static {@link dev.tomer.visceral.platform.event.SubscribeEvent}
   * method of the class, including inherited ones.
   */
  default void register(Class<?> holder) {
    // The public lookup reaches only public methods of accessible classes; anything else fails in
    // unreflect and is rethrown as IllegalArgumentException.
    MethodHandles.Lookup lookup = MethodHandles.publicLookup();
    for (Method m : holder.getMethods()) {
      // getMethods lists public methods only, inherited ones included; instance methods are
      // skipped silently here, whereas registerDeclared rejects them.
      if (!java.lang.reflect.Modifier.isStatic(m.getModifiers())
          || !m.isAnnotationPresent(dev.tomer.visceral.platform.event.SubscribeEvent.class)) continue;
      Class<?>[] params = m.getParameterTypes();
      if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
        throw new IllegalArgumentException("Visceral: @SubscribeEvent method " + m
            + " must take one Visceral event");
      }
      dev.tomer.visceral.platform.event.SubscribeEvent sub =
          m.getAnnotation(dev.tomer.visceral.platform.event.SubscribeEvent.class);
      java.lang.invoke.MethodHandle handle;
      try {
        handle = lookup.unreflect(m);
      } catch (IllegalAccessException e) {
        throw new IllegalArgumentException("Visceral: cannot reach " + m, e);
      }
      register(sub.priority(), sub.receiveCanceled(), (Class) params[0], handle);
    }
  }

  /** As {@link #register}, over the class's declared methods only; each annotated one
   * must be a public static handler of one event. */
  default void registerDeclared(Class<?> holder) {
    MethodHandles.Lookup lookup = MethodHandles.publicLookup();
    // Declared methods include private and instance ones, so the check below throws for any
    // annotated method that is not public static with one event parameter; inherited methods are
    // not seen.
    for (Method m : holder.getDeclaredMethods()) {
      dev.tomer.visceral.platform.event.SubscribeEvent sub =
          m.getAnnotation(dev.tomer.visceral.platform.event.SubscribeEvent.class);
      if (sub == null) continue;
      Class<?>[] params = m.getParameterTypes();
      if (!java.lang.reflect.Modifier.isStatic(m.getModifiers())
          || !java.lang.reflect.Modifier.isPublic(m.getModifiers())
          || params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
        throw new IllegalArgumentException("Visceral: " + m
            + " is not a public static handler of one plain event");
      }
      java.lang.invoke.MethodHandle handle;
      try {
        handle = lookup.unreflect(m);
      } catch (IllegalAccessException e) {
        throw new IllegalArgumentException("Visceral: cannot reach " + m, e);
      }
      register(sub.priority(), sub.receiveCanceled(), (Class) params[0], handle);
    }
  }

  // Wraps the handle as a listener, records it with VisceralEvents and hands it to the loader.
  private <T extends Event> void register(EventPriority priority, boolean receiveCanceled,
                                          Class<T> type, MethodHandle handle) {
    Consumer<T> listener = event -> {
      // Whatever the handler throws, checked or not, is rethrown as it is and is never wrapped.
      try { handle.invoke(event); } catch (Throwable t) { throw sneaky(t); }
    };
    // The listener is recorded before the loader sees it, so the record exists even if addListener
    // throws.
    VisceralEvents.recordListener(priority, receiveCanceled, type, listener);
    addListener(priority, receiveCanceled, type, listener);
  }

  /**
   * E is inferred as an unchecked type at the call site, so a checked Throwable leaves without a
   * throws clause; the method always throws and never returns.
   */
  private static <E extends Throwable> E sneaky(Throwable t) throws E { throw (E) t; }
}
