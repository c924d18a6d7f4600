/*
 * Stand-in for the host's net.minecraftforge.eventbus.api.IEventBus: only the members the mod calls.
 */
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Subscribes the @SubscribeEvent methods: a Class's static ones, or an object's own. */
    void register(Object target);
    /** The event type is the one the lambda or method reference takes. */
    <T extends Event> void addListener(Consumer<T> listener);
    /** Events of the type given, or of a subtype, reach the listener. */
    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> listener);
    /** Runs the listeners of the event's class and its supertypes; true when it ends canceled. */
    boolean post(Event event);
}
