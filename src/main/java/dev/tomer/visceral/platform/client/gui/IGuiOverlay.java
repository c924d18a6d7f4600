/*
 * Defines the callback that draws one gui overlay, given the graphics context, tick timing and
 * screen width and height.
 */
package dev.tomer.visceral.platform.client.gui;

import net.minecraft.client.gui.GuiGraphics;

/** Renders a gui overlay. */
@FunctionalInterface
public interface IGuiOverlay {
	void render(Object target, GuiGraphics graphics, float deltaTracker, int screenWidth, int screenHeight);
}
