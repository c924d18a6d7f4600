/*
 * Stand-in for the host's event bus: the loader's dispatch, written for the mod's calls. Listeners
 * are kept by priority; post runs those whose event type is the event's class or a supertype of
 * it, from HIGHEST to LOWEST and in the order added within a priority, skipping listeners that do
 * not receive canceled events once the event is canceled.
 */
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> consumer) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> owner = statics ? (Class<?>) target : target.getClass();
        for (Method m : owner.getDeclaredMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null) continue;
            if (Modifier.isStatic(m.getModifiers()) != statics || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Not a listener method for " + target + ": " + m);
            }
            m.setAccessible(true);
            Object receiver = statics ? null : target;
            add(sub.priority(), sub.receiveCanceled(), m.getParameterTypes()[0], e -> invoke(m, receiver, e));
        }
    }

    private static void invoke(Method m, Object receiver, Event event) {
        try {
            m.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        addListener(EventPriority.NORMAL, false, eventType(listener), listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> listener) {
        add(priority, receiveCanceled, eventType, (Consumer<Event>) listener);
    }

    private void add(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> consumer) {
        listeners.add(new Listener(priority, receiveCanceled, type, consumer));
    }

    /** How many listeners the bus holds; the launch tells it. */
    public int listenerCount() { return listeners.size(); }

    @Override
    public boolean post(Event event) {
        for (EventPriority priority : EventPriority.values()) {
            for (Listener l : listeners) {
                if (l.priority() != priority || !l.type().isInstance(event)) continue;
                if (event.isCanceled() && !l.receiveCanceled()) continue;
                l.consumer().accept(event);
            }
        }
        return event.isCanceled();
    }

    /**
     * The event class a typed lambda or method reference takes, read with typetools
     * (net.jodah:typetools), the library that resolves a lambda's type arguments.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Event> Class<T> eventType(Consumer<T> listener) {
        try {
            Object type = Class.forName("net.jodah.typetools.TypeResolver")
                    .getMethod("resolveRawArgument", Class.class, Class.class)
                    .invoke(null, Consumer.class, listener.getClass());
            if (type instanceof Class<?> c && Event.class.isAssignableFrom(c)) return (Class<T>) c;
            throw new IllegalArgumentException("Can't tell the event type of " + listener);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Reading a listener's event type needs net.jodah:typetools", e);
        }
    }
}
