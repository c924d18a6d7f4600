/*
 * Keeps one static slot naming the registry key being built: `with` sets it around a factory call,
 * and `current()` reads it from inside that call.
 */
package dev.tomer.visceral.platform.registry;

import dev.tomer.visceral.Visceral;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;

/**
 * Tracks which registry key is being created while a registry factory runs.
 */
public final class Registering {
    @Nullable
    private static ResourceKey<?> current;

    private Registering() {
    }

    static <T> T with(ResourceKey<?> key, Supplier<T> factory) {
        // Saving the previous key lets nested `with` calls put the outer key back. The `finally`
        // block restores it even when the factory throws.
        ResourceKey<?> before = current;
        current = key;
        try {
            return factory.get();
        } finally {
            current = before;
        }
    }

    @Nullable
    public static ResourceKey<?> current() {
        return current;
    }

    public static String entityId(String name) {
        return Visceral.id(name).toString();
    }
}
