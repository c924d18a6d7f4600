/*
 * Helpers for compat code that reaches other mods only by name: they load a class, resolve a
 * public method, invoke it, and subscribe to an event class. Each one turns failure into null or
 * false, so the caller can skip the feature instead of crashing.
 */
package dev.tomer.visceral.compat;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.event.EventPriority;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * Reflection and event wiring shared by the compat classes: classes, methods
 * and events are found by name, so nothing of the other mod is named in our
 * source.
 */
final class Reflect {
    private Reflect() {
    }

    /** The class by name, or null when it can't be loaded. */
    @Nullable
    static Class<?> find(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /** A resolved public zero-arg method, or null. */
    @Nullable
    static Method method(Class<?> owner, String name) {
        try {
            Method m = owner.getMethod(name);
            // setAccessible lets a public method declared on a non-public class be invoked; a
            // SecurityException from it gives null, the same as a missing method.
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException | SecurityException e) {
            return null;
        }
    }

    /** Invoke with no args, or null (on a null method/target or any exception). */
    @Nullable
    static Object call(@Nullable Method m, Object target) {
        if (m == null || target == null) {
            return null;
        }
        try {
            // Null is returned both for a method that returned null and for a call that threw, so
            // callers cannot tell the two apart.
            return m.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * A resolved public method with an exact parameter-type list, or null.
     */
    @Nullable
    static Method method(Class<?> owner, String name, Class<?>... params) {
        try {
            // Parameter types must match the declared ones exactly, as getMethod requires; a
            // primitive parameter needs int.class, not Integer.class.
            Method m = owner.getMethod(name, params);
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException | SecurityException e) {
            return null;
        }
    }

    /** Invoke with args, or null (on a null method/target or any exception). */
    @Nullable
    static Object call(@Nullable Method m, Object target, Object... args) {
        if (m == null || target == null) {
            return null;
        }
        try {
            // Arguments are passed straight to invoke, so a wrong count or type throws
            // IllegalArgumentException, which is caught and gives null.
            return m.invoke(target, args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Subscribe a handler, at lowest priority, to an event class found by
     * fully-qualified name; the handler gets the event as {@link Object}.
     * A handler's runtime exception is logged at debug and swallowed.
     * Returns true when subscribed, false (with a warning) when the class is
     * missing or not an event.
     */
    static boolean listen(String eventClass, Consumer<Object> handler) {
        Class<?> cls = find(eventClass);
        // Both checks are needed: a class that loads but is not an event on this platform is
        // rejected before subscribing.
        if (cls == null || !Platform.events().isEventClass(cls)) {
            Visceral.LOGGER.warn("Visceral compat: event {} not found, skipping", eventClass);
            return false;
        }
        // At lowest priority, listeners registered at higher priorities on the same event run
        // first; the wrapper catches only runtime exceptions from the handler.
        Platform.events().addRawListener(EventPriority.LOWEST, cls, e -> {
            try {
                handler.accept(e);
            } catch (RuntimeException ex) {
                Visceral.LOGGER.debug("Visceral compat handler for {} failed: {}", eventClass, ex.toString());
            }
        });
        return true;
    }
}
