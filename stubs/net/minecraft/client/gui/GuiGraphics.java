/*
 * Stand-in for the host's net.minecraft.client.gui.GuiGraphics: only the members the mod calls.
 */
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Two-dimensional drawing for screens and the HUD. The stand-in keeps the pose stack and the screen size; every draw call draws nothing. */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }
    public PoseStack pose() { return pose; }
    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    public void flush() { bufferSource.endBatch(); }
    /**
     * Tint is ignored here, while in the host it applies to every later draw until it is reset.
     */
    public void setColor(float r, float g, float b, float a) { }
    /**
     * No scissor stack is kept here, so a disableScissor without a matching enableScissor passes
     * silently; the host throws on such an underflow.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) { }
    public void disableScissor() { }
    public void fill(int x0, int y0, int x1, int y1, int color) { }
    public void fillGradient(int x0, int y0, int x1, int y1, int colorFrom, int colorTo) { }
    public void renderOutline(int x, int y, int width, int height, int color) { }
    public void blit(int x, int y, int z, int width, int height, TextureAtlasSprite sprite) { }
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) { }
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int texWidth, int texHeight) { }
    public void renderItem(ItemStack stack, int x, int y) { }
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) { }
    public void renderTooltip(Font font, ItemStack stack, int x, int y) { }
    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) { }

    /** Returns the x just past the drawn text, as the host does. */
    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return x + font.width(text) + (shadow ? 1 : 0); }
    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return drawString(font, text.getString(), x, y, color, shadow); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return drawString(font, text.text(), x, y, color, shadow); }
    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color); }
    public void drawCenteredString(Font font, Component text, int x, int y, int color) { drawCenteredString(font, text.getString(), x, y, color); }
    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) { drawCenteredString(font, text.text(), x, y, color); }
}
