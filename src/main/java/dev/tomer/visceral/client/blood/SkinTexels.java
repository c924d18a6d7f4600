/*
 * Supplies per-texel alpha and rgb arrays for entity textures, keyed by ResourceLocation.
 * of(texture, now) checks the KNOWN cache, then the RETRY map, then reads the image. It reads
 * through the resource manager first and otherwise downloads the GL texture on the render thread.
 * A failed read is not tried again until now has advanced by 20, and clear empties both maps.
 */
package dev.tomer.visceral.client.blood;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.tomer.visceral.LogOnce;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.lwjgl.opengl.GL11;

/**
 * Reads and caches the texels of entity skin textures, from the resource packs or, failing that,
 * back from the GPU.
 */
public final class SkinTexels {
    /**
     * The largest width or height read; both edges must also be at least 8.
     */
    private static final int LARGEST = 4096;

    private SkinTexels() {
    }

    /**
     * One read of a texture: {@code alpha} and {@code rgb} per texel, both null when the image was
     * not RGBA or not in the readable size range. {@code rgb} is {@code (r<<16)|(g<<8)|b}.
     */
    public record Skin(int w, int h, @Nullable int[] alpha, @Nullable int[] rgb) {
        /**
         * Builds a read with alpha only and no rgb.
         */
        Skin(int w, int h, @Nullable int[] alpha) {
            this(w, h, alpha, null);
        }
    }

    /** Textures read so far. */
    private static final Map<ResourceLocation, Skin> KNOWN = new HashMap<>();
    // Textures that failed to read, and the time before which they are not tried again.
    private static final Map<ResourceLocation, Long> RETRY = new HashMap<>();

    @Nullable
    public static Skin of(ResourceLocation texture, long now) {
        // Hits include reads whose arrays are null, so an unusable image is not read again.
        Skin s = KNOWN.get(texture);
        if (s != null) {
            return s;
        }
        Long again = RETRY.get(texture);
        // A texture still in its retry wait yields null without a read attempt.
        if (again != null && now < again) {
            return null;
        }
        s = read(texture);
        if (s == null) {
            RETRY.put(texture, now + 20);
            return null;
        }
        RETRY.remove(texture);
        // Once the cache holds more than 1024 textures it is emptied whole rather than trimmed.
        if (KNOWN.size() > 1024) KNOWN.clear();
        KNOWN.put(texture, s);
        return s;
    }

    static void clear() {
        KNOWN.clear();
        RETRY.clear();
    }

    @Nullable
    private static Skin read(ResourceLocation texture) {
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(texture);
            if (res.isPresent()) {
                try (InputStream in = res.get().open()) {
                    try (NativeImage image = NativeImage.read(in)) {
                        return of(image);
                    }
                }
            }
        } catch (Exception ignored) {
            // fall through to the GPU read
        }
        // Also reached when the resource is absent or reading it threw.
        return fromCard(texture);
    }

    /**
     * Reads the texture back from the GPU, for textures not available as resources. Render thread
     * only.
     */
    @Nullable
    private static Skin fromCard(ResourceLocation texture) {
        // GL state may only be touched on the render thread. A call from elsewhere returns null,
        // so the texture waits for its retry time.
        if (!RenderSystem.isOnRenderThread()) {
            return null;
        }
        AbstractTexture t = Minecraft.getInstance().getTextureManager().getTexture(texture, null);
        if (t == null) {
            return null;
        }
        try {
            // The texture must be bound so the size queries and the download read this texture.
            t.bind();
            int w = GlStateManager._getTexLevelParameter(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
            int h = GlStateManager._getTexLevelParameter(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
            // Reject tiny or oversized textures before reading them back.
            if (w < 8 || h < 8 || w > LARGEST || h > LARGEST) {
                return null;
            }
            // Level 0 is copied into the image, which is closed after the arrays are filled.
            try (NativeImage image = new NativeImage(w, h, false)) {
                image.downloadTexture(0, false);
                return of(image);
            }
        } catch (RuntimeException e) {
            // Runtime failures are logged through LogOnce and reported as a failed read.
            LogOnce.warn("reading a skin for blood", e);
            return null;
        }
    }

    private static Skin of(NativeImage image) {
        int w = image.getWidth(), h = image.getHeight();
        if (w < 8 || h < 8 || w > LARGEST || h > LARGEST) {
            // An out-of-range size still yields a Skin with null arrays, and of caches it.
            return new Skin(Math.max(1, w), Math.max(1, h), null);
        }
        // Formats other than RGBA leave both arrays null.
        boolean rgba = image.format() == NativeImage.Format.RGBA;
        int[] alpha = rgba ? new int[w * h] : null;
        int[] rgb = rgba ? new int[w * h] : null;
        if (rgba) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // NativeImage pixels are ABGR
                    int abgr = image.getPixelRGBA(x, y);
                    alpha[y * w + x] = abgr >>> 24 & 0xff;
                    // Swaps the red and blue bytes, so ABGR 0xFF112233 becomes rgb 0x332211.
                    rgb[y * w + x] = (abgr & 0xff) << 16 | (abgr & 0xff00) | (abgr >> 16 & 0xff);
                }
            }
        }
        return new Skin(w, h, alpha, rgb);
    }
}
