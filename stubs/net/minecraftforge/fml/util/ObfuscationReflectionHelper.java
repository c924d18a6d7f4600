/*
 * Stand-in for the host's net.minecraftforge.fml.util.ObfuscationReflectionHelper: the stand-in game
 * runs with its names as written, so a member is found by the name given and made accessible.
 */
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ObfuscationReflectionHelper {
    public static Field findField(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("No field " + name + " in " + owner.getName(), e);
        }
    }

    public static Method findMethod(Class<?> owner, String name, Class<?>... parameterTypes) {
        try {
            Method m = owner.getDeclaredMethod(name, parameterTypes);
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("No method " + name + " in " + owner.getName(), e);
        }
    }
}
