/*
 * Forwards name-based class, field and method lookups to whichever PlatformServices the current
 * loader supplies, so name resolution lives in the loader's code. The value accessors combine a
 * field lookup with a reflective get or set, and turn IllegalAccessException into an
 * IllegalStateException that names the field.
 */
package dev.tomer.visceral.platform;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection by name, with the same signatures as Forge's helper of this name; the lookups are
 * answered by the loader's {@link PlatformServices}.
 */
public final class ObfuscationReflectionHelper {

    private ObfuscationReflectionHelper() {}

    /** A game class by its Mojang name; throws {@link ClassNotFoundException} on a miss. */
    public static Class<?> findClass(String mojangName) throws ClassNotFoundException {
        return Platform.services().findClass(mojangName);
    }

    /** A field by the name it carries in this environment. */
    public static Field findField(Class<?> owner, String srgName) {
        return Platform.services().findField(owner, srgName);
    }

    /**
     * The parameter types choose among overloads that share a name, and are passed on unchanged.
     */
    public static Method findMethod(Class<?> owner, String srgName, Class<?>... parameterTypes) {
        return Platform.services().findMethod(owner, srgName, parameterTypes);
    }

    /** Reads a field by its name in this environment, cast to the caller's type. */
    @SuppressWarnings("unchecked")
    public static <T, E> T getPrivateValue(Class<? super E> owner, E instance, String srgName) {
        try {
            // The cast is unchecked, so a wrong T fails only where the caller uses the result.
            return (T) findField(owner, srgName).get(instance);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Visceral: cannot read " + srgName, e);
        }
    }

    public static <T, E> void setPrivateValue(Class<? super T> owner, T instance, E value, String srgName) {
        try {
            findField(owner, srgName).set(instance, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Visceral: cannot set " + srgName, e);
        }
    }
}
