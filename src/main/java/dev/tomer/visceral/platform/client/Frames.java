/*
 * Reads the current frame's partial tick from the game timer so render code can interpolate
 * between ticks.
 */
package dev.tomer.visceral.platform.client;

import net.minecraft.client.Minecraft;

/** Frame timing access. */
public final class Frames {
    private Frames() {}

    /** Partial tick of the current frame. */
    public static float partialTick() {
        return Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
    }
}
