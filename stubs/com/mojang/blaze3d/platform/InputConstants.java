/*
 * Stand-in for the host's com.mojang.blaze3d.platform.InputConstants: only the members the mod calls.
 */
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public class InputConstants {
    public static final int KEY_I = 73;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    /** Whether a keyboard key is held: the stand-in has no window to ask, so a mapping bound to it that is down says so. */
    public static boolean isKeyDown(long window, int key) {
        return net.minecraft.client.KeyMapping.ALL.stream().anyMatch(m -> m.isDown() && m.getKey() == Type.KEYSYM.getOrCreate(key));
    }
    public static Key getKey(int keyCode, int scanCode) { return Type.KEYSYM.getOrCreate(keyCode); }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) { return keys.computeIfAbsent(value, v -> new Key(this, v)); }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) { this.type = type; this.value = value; }
        public Type getType() { return type; }
        public int getValue() { return value; }
        public String getName() { return type.name().toLowerCase() + "." + value; }
    }
}
