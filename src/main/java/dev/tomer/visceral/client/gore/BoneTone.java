/*
 * Derives a bone colour for a mob from its texture. of() resolves the mob's texture, and read()
 * loads it and gathers the opaque pixels as 0x00RRGGBB. tone() averages the brighter half of those
 * pixels. boneFor() keeps that average only when it is dark or tinted enough to differ from the
 * plain bone. Every answer, -1 included, is cached in TONES by texture, so each texture is read
 * once until clear() empties the cache on a resource reload.
 */
package dev.tomer.visceral.client.gore;

import com.mojang.blaze3d.platform.NativeImage;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.client.MobTextures;
import dev.tomer.visceral.platform.client.Gfx;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.LivingEntity;

/**
 * The colour a mob's bone takes, sampled from the mob's own texture: the mean of the brighter
 * half of its opaque pixels, kept only when it reads clearly apart from the plain pale bone.
 * Results are cached per texture.
 */
public final class BoneTone {
    /** A tone darker than this share of the plain bone's luma counts as a distinct bone colour. */
    static final double DARK_SHARE = 0.6;

    /** A channel spread above this (out of 255) counts as a distinct bone colour. */
    static final int TINT = 48;

    /**
     * Maps a texture to its bone colour or to -1. A cached -1 keeps a failed read from being
     * retried before clear().
     */
    private static final Map<ResourceLocation, Integer> TONES = new HashMap<>();

    private BoneTone() {
    }

    /**
     * The mean of the BRIGHTEST HALF of the first {@code count} pixels, or {@code -1} for none.
     * {@code rgb} arrives in packed {@code 0x00RRGGBB}.
     */
    static int tone(final int[] rgb, final int count) {
        if (count <= 0) return -1;
        // The pixels are boxed because Arrays.sort takes a comparator only for object arrays.
        final Integer[] boxed = new Integer[count];
        for (int i = 0; i < count; i++) boxed[i] = rgb[i];
        Arrays.sort(boxed, (a, b) -> Double.compare(luma(b), luma(a)));   // Descending.
        // At least one pixel is always averaged, so a single pixel is its own tone. With an odd
        // count the middle pixel falls in the darker, unused half.
        final int half = Math.max(1, count / 2);
        long r = 0, g = 0, b = 0;
        for (int i = 0; i < half; i++) {
            final int c = boxed[i];
            r += (c >> 16) & 0xFF;
            g += (c >> 8) & 0xFF;
            b += c & 0xFF;
        }
        // Integer division truncates each channel's mean.
        return (int) (r / half) << 16 | (int) (g / half) << 8 | (int) (b / half);
    }

    /**
     * The tone as a bone colour, or {@code -1} (the plain bone) when it is neither clearly darker
     * than the plain bone nor clearly coloured.
     */
    static int boneFor(final int tone) {
        if (tone < 0) return -1;
        final int r = (tone >> 16) & 0xFF, g = (tone >> 8) & 0xFF, b = tone & 0xFF;
        final int spread = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
        // The plain bone's luma is about 222.2, so the dark limit is about 133.3. Example:
        // 0x807060 has a luma of about 115 and is kept, while 0xD0D0C0, with a luma of about 206
        // and a spread of 16, gives -1.
        if (luma(tone) < DARK_SHARE * luma(0xE6DECB) || spread > TINT) return tone;
        return -1;
    }

    static double luma(final int c) {
        return 0.299 * ((c >> 16) & 0xFF) + 0.587 * ((c >> 8) & 0xFF) + 0.114 * (c & 0xFF);
    }

    /** Packed {@code 0x00RRGGBB}, or {@code -1} for the classic bone. */
    public static int of(final LivingEntity entity) {
        final ResourceLocation texture;
        try {
            texture = MobTextures.textureLocation(
                    Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity), entity);
        } catch (final RuntimeException e) {
            // No resolvable texture: classic bone for this mob.
            return -1;
        }
        if (texture == null) return -1;
        Integer known = TONES.get(texture);
        if (known == null) {
            known = read(texture);
            // The result is cached even when it is -1.
            TONES.put(texture, known);
        }
        return known;
    }

    /** Resource-reload hook: textures changed underneath us. */
    public static void clear() {
        TONES.clear();
    }

    private static int read(final ResourceLocation texture) {
        try {
            final Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(texture);
            if (res.isEmpty()) return -1;
            try (InputStream in = res.get().open(); NativeImage image = NativeImage.read(in)) {
                final int w = image.getWidth(), h = image.getHeight();
                final int[] rgb = new int[w * h];
                int n = 0;
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        final int p = Gfx.abgr(image, x, y);
                        // Pixels with alpha below 128 are skipped and the rest are packed densely,
                        // so n counts only the opaque pixels.
                        if (((p >>> 24) & 0xFF) < 128) continue;        // Transparent: not bone.
                        // Red comes from the low byte and blue from bits 16-23, which repacks the
                        // sampled value into 0x00RRGGBB for tone().
                        rgb[n++] = ((p & 0xFF) << 16) | (((p >> 8) & 0xFF) << 8) | ((p >> 16) & 0xFF);
                    }
                }
                // An image with no opaque pixel leaves n = 0, so tone() returns -1 and the plain
                // bone applies.
                return boneFor(tone(rgb, n));
            }
        } catch (final Exception e) {
            // An unreadable texture keeps the classic bone.
            Visceral.LOGGER.debug("Visceral: cannot read the bone colour of {} ({})", texture, e.toString());
            return -1;
        }
    }
}
