/*
 * Stand-in for the host's net.minecraft.client.renderer.texture.SpriteContents: only the members the mod calls.
 */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.resources.ResourceLocation;

public class SpriteContents {
    private final ResourceLocation name;
    private final int width;
    private final int height;
    private final NativeImage originalImage;

    public SpriteContents(ResourceLocation name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.originalImage = new NativeImage(width, height, true);
    }

    public ResourceLocation name() { return name; }
    public int width() { return width; }
    public int height() { return height; }

    /** Whether the pixel is fully clear; the stand-in's sprites have one frame. */
    public boolean isTransparent(int frame, int x, int y) { return (originalImage.getPixelRGBA(x, y) >>> 24) == 0; }
}
