/*
 * Stand-in for the host's net.minecraftforge.fml.util.thread.EffectiveSide: the game's client runs
 * on its "Render thread"; every other thread counts as the server's.
 */
package net.minecraftforge.fml.util.thread;

import net.minecraftforge.fml.LogicalSide;

public final class EffectiveSide {
    private EffectiveSide() {}

    public static LogicalSide get() {
        return "Render thread".equals(Thread.currentThread().getName()) ? LogicalSide.CLIENT : LogicalSide.SERVER;
    }
}
