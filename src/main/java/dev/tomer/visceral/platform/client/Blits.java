/*
 * Wraps the GUI textured-quad draws: plain blits, blits tinted by a packed ARGB color, stretched
 * source regions, and a nine-slice frame built from nine region draws. Every region draw in the
 * nine-slice assumes a 256x256 texture.
 */
package dev.tomer.visceral.platform.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

/** Inline 2D blit wrappers. */
public final class Blits {
    private Blits() {}

    public static void blit(GuiGraphics g, ResourceLocation tex, int x, int y, float u, float v, int w, int h,
                             int texW, int texH) {
        g.blit(tex, x, y, u, v, w, h, texW, texH);
    }

    public static void blit(GuiGraphics g, ResourceLocation tex, int x, int y, float u, float v, int w, int h,
                             int texW, int texH, int argb) {
        // Unpacks ARGB into 0..1 floats; for example 0x80FF0000 gives r=1, g=0, b=0,
        // a=128/255≈0.50. Alpha uses >>> so a set top bit does not sign-extend into a negative
        // value.
        g.setColor(((argb >> 16) & 0xFF) / 255.0F, ((argb >> 8) & 0xFF) / 255.0F, (argb & 0xFF) / 255.0F,
                (argb >>> 24) / 255.0F);
        g.blit(tex, x, y, u, v, w, h, texW, texH);
        // Resets the tint to opaque white so later draws on the same GuiGraphics are not tinted.
        g.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    public static void region(GuiGraphics g, ResourceLocation tex, int x, int y, int w, int h, float u, float v,
                               int uw, int vh, int texW, int texH) {
        // The argument order differs from blit: the destination size w,h comes before u,v, and the
        // source size uw,vh is stretched to fill it.
        g.blit(tex, x, y, w, h, u, v, uw, vh, texW, texH);
    }

    /** Switches the immediate shader to position-color. */
    public static void positionColorShader() {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
    }

    /**
     * 9-slice blit: corners of size {@code border} stay unscaled, edges and middle stretch to fill
     * {@code w x h}; the source frame is {@code srcW x srcH} at the top-left of a 256x256 texture.
     */
    public static void nineSliced(GuiGraphics g, ResourceLocation tex, int x, int y, int w, int h, int border,
                                   int srcW, int srcH) {
        // Example: w=100, h=40, border=4, srcW=32, srcH=16 gives mw=92, mh=32, sw=24, sh=8. A
        // target smaller than two borders clamps mw or mh to 0. sw and sh are not clamped, so the
        // source must be at least 2*border on each side.
        int b = border;
        int mw = Math.max(0, w - 2 * b);
        int mh = Math.max(0, h - 2 * b);
        int sw = srcW - 2 * b;
        int sh = srcH - 2 * b;
        // The nine regions go row by row: top corners and edge, middle band, then bottom. The
        // right column starts at x+b+mw and reads from srcW-b.
        region(g, tex, x, y, b, b, 0, 0, b, b, 256, 256);
        region(g, tex, x + b, y, mw, b, b, 0, sw, b, 256, 256);
        region(g, tex, x + b + mw, y, b, b, srcW - b, 0, b, b, 256, 256);
        region(g, tex, x, y + b, b, mh, 0, b, b, sh, 256, 256);
        region(g, tex, x + b, y + b, mw, mh, b, b, sw, sh, 256, 256);
        region(g, tex, x + b + mw, y + b, b, mh, srcW - b, b, b, sh, 256, 256);
        region(g, tex, x, y + b + mh, b, b, 0, srcH - b, b, b, 256, 256);
        region(g, tex, x + b, y + b + mh, mw, b, b, srcH - b, sw, b, 256, 256);
        region(g, tex, x + b + mw, y + b + mh, b, b, srcW - b, srcH - b, b, b, 256, 256);
    }
}
