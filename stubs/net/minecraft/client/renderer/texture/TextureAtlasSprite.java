/*
 * Stand-in for the host's net.minecraft.client.renderer.texture.TextureAtlasSprite: only the members the mod calls.
 */
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final SpriteContents contents;
    private final float u0, u1, v0, v1;

    public TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents, int atlasWidth, int atlasHeight, int x, int y) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        // An atlas size below 1 counts as 1 here; the game divides by the given size as is.
        float w = Math.max(1, atlasWidth), h = Math.max(1, atlasHeight);
        this.u0 = x / w;
        this.u1 = (x + contents.width()) / w;
        this.v0 = y / h;
        this.v1 = (y + contents.height()) / h;
    }

    public ResourceLocation atlasLocation() { return atlasLocation; }
    public SpriteContents contents() { return contents; }
    public float getU0() { return u0; }
    public float getU1() { return u1; }
    public float getV0() { return v0; }
    public float getV1() { return v1; }
    public float getU(float f) { return u0 + (u1 - u0) * f; }
    public float getV(float f) { return v0 + (v1 - v0) * f; }
}
