/*
 * Stand-in for the host's net.minecraft.client.gui.screens.Screen: only the members the mod calls.
 */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/** A screen with its widgets; input goes to the widget under the mouse or the focused one, and drawing draws nothing. */
public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component title;
    public final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private GuiEventListener focused;
    private boolean dragging;
    private List<FormattedCharSequence> deferredTooltip;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    public void resize(Minecraft minecraft, int width, int height) { init(minecraft, width, height); }

    protected void init() { }

    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
        focused = null;
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    public List<? extends GuiEventListener> children() { return children; }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable r : renderables) r.render(graphics, mouseX, mouseY, partialTick);
        // The tooltip set during this frame is dropped without being drawn; the host draws it over
        // the widgets after render before clearing it.
        deferredTooltip = null;
    }

    /** A tooltip drawn over everything at the end of this frame's render. */
    public void setTooltipForNextRenderPass(List<FormattedCharSequence> tooltip) { deferredTooltip = tooltip; }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }

    public void tick() { }
    public void removed() { }
    public boolean isPauseScreen() { return true; }
    public boolean shouldCloseOnEsc() { return true; }
    public void onClose() { minecraft.setScreen(null); }


    public void setFocused(GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    @Override
    public void setFocused(boolean focused) { }

    @Override
    public boolean isFocused() { return true; }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                setFocused(child);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        dragging = false;
        return focused != null && focused.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Each child under the mouse is tried in turn until one accepts; the host offers the scroll
     * only to the first child under the mouse.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (GuiEventListener child : children) if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        return false;
    }

    /**
     * Tab and the arrow keys do not move focus between widgets here, as they do in the host; only
     * Escape and the focused widget get the key.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) { return focused != null && focused.keyReleased(keyCode, scanCode, modifiers); }

    @Override
    public boolean charTyped(char c, int modifiers) { return focused != null && focused.charTyped(c, modifiers); }
}
