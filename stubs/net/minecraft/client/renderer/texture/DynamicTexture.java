/*
 * Stand-in for the host's net.minecraft.client.renderer.texture.DynamicTexture: only the members the mod calls.
 */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) { this.pixels = pixels; }
    public DynamicTexture(int width, int height, boolean zeroed) { this(new NativeImage(width, height, zeroed)); }

    public NativeImage getPixels() { return pixels; }

    /** Sends the pixels to the GPU in the host; the stand-in keeps them in memory only. */
    public void upload() { }

    @Override
    public void close() { if (pixels != null) { pixels.close(); pixels = null; } }
}
