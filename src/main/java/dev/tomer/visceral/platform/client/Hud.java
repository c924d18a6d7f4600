/*
 * Reads whether the F3 debug screen is currently showing.
 */
package dev.tomer.visceral.platform.client;

import net.minecraft.client.Minecraft;

/** HUD state reads. */
public final class Hud {
    private Hud() {}

    /** F3 debug screen visibility. */
    public static boolean debugShown() {
        return Minecraft.getInstance().getDebugOverlay().showDebugScreen();
    }
}
