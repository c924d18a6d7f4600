/*
 * Stand-in for the host's net.minecraft.client.gui.components.DebugScreenOverlay: only the members the mod calls.
 */
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    private boolean renderDebug;

    public boolean showDebugScreen() { return renderDebug; }
}
