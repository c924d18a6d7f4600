/*
 * Stand-in for the host's net.minecraft.client.renderer.block.model.BakedQuad: only the members the mod calls.
 */
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** Four vertices packed as the host packs them: per vertex x y z (float bits), colour (ABGR), u v (float bits), then light and normal. */
public class BakedQuad {
    protected final int[] vertices;
    protected final Direction direction;
    protected final TextureAtlasSprite sprite;

    public BakedQuad(int[] vertices, Direction direction, TextureAtlasSprite sprite) { this.vertices = vertices; this.direction = direction; this.sprite = sprite; }

    public int[] getVertices() { return vertices; }
    public Direction getDirection() { return direction; }
    public TextureAtlasSprite getSprite() { return sprite; }
}
