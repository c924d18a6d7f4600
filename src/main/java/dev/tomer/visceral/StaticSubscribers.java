/*
 * Routes a class's declared handlers to VisceralEvents.registerDeclared.
 */
package dev.tomer.visceral;

import dev.tomer.visceral.platform.event.VisceralEvents;

/**
 * Explicit registration of a class's declared event handlers.
 */
public final class StaticSubscribers {
    private StaticSubscribers() {}

    public static void register(Class<?> owner) {
        VisceralEvents.registerDeclared(owner);
    }
}
