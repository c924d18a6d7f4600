/*
 * Stand-in for the host's net.minecraft.client.particle.TextureSheetParticle: only the members the mod calls.
 */
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class TextureSheetParticle extends SingleQuadParticle {
    protected TextureAtlasSprite sprite;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) { super(level, x, y, z); }

    protected void setSprite(TextureAtlasSprite sprite) { this.sprite = sprite; }

    @Override
    protected float getU0() { return sprite.getU0(); }
    @Override
    protected float getU1() { return sprite.getU1(); }
    @Override
    protected float getV0() { return sprite.getV0(); }
    @Override
    protected float getV1() { return sprite.getV1(); }
}
