/*
 * Maps block-pixel coordinates to a terrain sprite's atlas UVs.
 */
package dev.tomer.visceral.platform.client;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Terrain-sprite UV math. */
public final class Sprites {
    private Sprites() {}

    /** Block-pixel space (0..16) to atlas u/v. */
    public static float u(TextureAtlasSprite sprite, double pixel) {
        // Divides by 16 to get the sprite-relative fraction; for example, pixel 8 maps to
        // getU(0.5), the sprite's horizontal midpoint.
        return sprite.getU((float) pixel / 16.0F);
    }

    public static float v(TextureAtlasSprite sprite, double pixel) {
        return sprite.getV((float) pixel / 16.0F);
    }
}
