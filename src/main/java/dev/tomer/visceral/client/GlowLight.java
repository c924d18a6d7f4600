/*
 * Raises the block light in packed light values so that glowing things drawn in the world are
 * never dimmer than their glow.
 */
package dev.tomer.visceral.client;

/**
 * Light for glowing things drawn in the world: their block light raised to at least their glow.
 */
public final class GlowLight {

    private GlowLight() {
    }

    /**
     * The glow a drawn block light gives over the world's: capped at 15, and nothing where the
     * world is already as bright.
     */
    public static int glow(int drawnBlock, int worldBlock) {
        // For example, drawn 12 over world 9 gives 12, drawn 20 gives 15, and drawn 9 over 9 gives
        // 0.
        return drawnBlock > worldBlock ? Math.min(15, drawnBlock) : 0;
    }

    /** The packed light with its block light raised to at least the glow; the sky light is kept. */
    public static int withGlow(int packed, int glow) {
        if (glow <= 0) {
            return packed;
        }
        // Block light sits in bits 4–7 and sky light in bits 20–23; with block 3, sky 12 and glow
        // 9, the result holds block 9 and sky 12.
        int block = packed >> 4 & 15;
        int sky = packed >> 20 & 15;
        return (Math.max(block, Math.min(15, glow)) << 4) | (sky << 20);
    }
}
