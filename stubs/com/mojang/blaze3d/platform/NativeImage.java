/*
 * Stand-in for the host's com.mojang.blaze3d.platform.NativeImage: only the members the mod calls.
 */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import javax.imageio.ImageIO;

/** An RGBA picture held in an int array, pixels packed as ABGR the way the host packs them. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean zeroed) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage read = ImageIO.read(in);
        if (read == null) throw new IOException("Not an image");
        NativeImage image = new NativeImage(read.getWidth(), read.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = read.getRGB(x, y);
                image.setPixelRGBA(x, y, argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF);
            }
        }
        return image;
    }

    public Format format() { return Format.RGBA; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public int getPixelRGBA(int x, int y) {
        check(x, y);
        return pixels[x + y * width];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        check(x, y);
        pixels[x + y * width] = abgr;
    }

    private void check(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
    }

    public void writeToFile(File file) throws IOException { writeToFile(file.toPath()); }

    public void writeToFile(Path path) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int abgr = pixels[x + y * width];
                out.setRGB(x, y, abgr & 0xFF00FF00 | (abgr & 0xFF) << 16 | abgr >> 16 & 0xFF);
            }
        }
        ImageIO.write(out, "png", path.toFile());
    }

    /** Sends pixels to the bound GL texture in the host; the stand-in has no GL. */
    public void upload(int level, int x, int y, int skipX, int skipY, int width, int height, boolean mipmap, boolean autoClose) { if (autoClose) close(); }

    /** Reads the bound GL texture back in the host; the stand-in has no GL, so the picture is left as it is. */
    public void downloadTexture(int level, boolean opaque) { }

    @Override
    public void close() { }

    public enum Format { RGBA, RGB, LUMINANCE_ALPHA, LUMINANCE }
}
