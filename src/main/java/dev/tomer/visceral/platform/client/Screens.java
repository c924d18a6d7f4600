/*
 * Renders a screen in two steps, background then widgets. Callers must invoke them in that order
 * so the widgets are drawn on top.
 */
package dev.tomer.visceral.platform.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;

/** Screen-render composition: background, then widgets. */
public final class Screens {
    private Screens() {}

    public static void background(Screen screen, GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        screen.renderBackground(g, mouseX, mouseY, partialTick);
    }

    /** Renders every renderable of the screen. */
    public static void widgets(Screen screen, GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Renders the widgets in list order, so later entries draw over earlier ones.
        for (Renderable r : screen.renderables) {
            r.render(g, mouseX, mouseY, partialTick);
        }
    }
}
