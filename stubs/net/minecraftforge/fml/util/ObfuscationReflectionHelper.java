/*
 * Stand-in for the host's net.minecraftforge.fml.util.ObfuscationReflectionHelper: Forge maps the
 * game's SRG names to the names the game runs with; the stand-in game runs with its names as
 * written, so the SRG names the mod passes are mapped to the stand-in members of those meanings,
 * and any other name is looked up as given. The member found is made accessible.
 */
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class ObfuscationReflectionHelper {
    private static final Map<String, String> NAMES = Map.ofEntries(
            Map.entry("m_7941_", "getPickupItem"), Map.entry("f_36703_", "inGround"),
            Map.entry("m_6472_", "hurtArmor"),
            Map.entry("m_168688_", "renderHearts"), Map.entry("f_92985_", "random"),
            Map.entry("f_110511_", "state"), Map.entry("f_110576_", "textureState"), Map.entry("m_142706_", "cutoutTexture"),
            Map.entry("f_104341_", "polygons"), Map.entry("f_104359_", "vertices"), Map.entry("f_104360_", "normal"),
            Map.entry("f_104371_", "pos"), Map.entry("f_104372_", "u"), Map.entry("f_104373_", "v"));

    private static String remap(String name) { return NAMES.getOrDefault(name, name); }

    public static Field findField(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(remap(name));
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("No field " + name + " in " + owner.getName(), e);
        }
    }

    public static Method findMethod(Class<?> owner, String name, Class<?>... parameterTypes) {
        try {
            Method m = owner.getDeclaredMethod(remap(name), parameterTypes);
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("No method " + name + " in " + owner.getName(), e);
        }
    }
}
