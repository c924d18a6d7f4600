/*
 * Stand-in for the host's net.minecraft.client.KeyMapping: only the members the mod calls.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;

public class KeyMapping {
    /** Every mapping made; the stand-in keeps the keys' state in them, and InputConstants.isKeyDown reads it here. */
    public static final java.util.List<KeyMapping> ALL = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final String name;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) { this(name, InputConstants.Type.KEYSYM, keyCode, category); }
    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        ALL.add(this);
    }

    public String getName() { return name; }
    public InputConstants.Key getKey() { return key; }
    public boolean isUnbound() { return key.equals(InputConstants.UNKNOWN); }
    public boolean isDown() { return down; }
    /**
     * Counts a click per press; the host's setDown only stores the state.
     */
    public void setDown(boolean down) { if (down && !this.down) clickCount++; this.down = down; }
    public boolean consumeClick() { if (clickCount == 0) return false; clickCount--; return true; }
    /**
     * Ignores scanCode; the host matches scan-code keys when keyCode is unknown (-1).
     */
    public boolean matches(int keyCode, int scanCode) { return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode && keyCode != -1; }
    public boolean matchesMouse(int button) { return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button; }
    public boolean same(KeyMapping other) { return key.equals(other.key); }
    public Component getTranslatedKeyMessage() { return Component.literal(key.getName()); }
}
