/*
 * Stand-in for the host's net.minecraft.client.renderer.block.model.BakedQuad: only the members the mod calls.
 */
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Four vertices packed as the host packs them: per vertex x y z (float bits), colour (ABGR), u v (float bits), then light and normal. */
public class BakedQuad {
    protected final int[] vertices;
    protected final TextureAtlasSprite sprite;

    public BakedQuad(int[] vertices, TextureAtlasSprite sprite) { this.vertices = vertices; this.sprite = sprite; }

    public int[] getVertices() { return vertices; }
    public TextureAtlasSprite getSprite() { return sprite; }
}
