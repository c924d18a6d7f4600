/*
 * Defines a single-method callback that draws extra decorations over an item at gui position x, y,
 * using the given graphics and font.
 */
package dev.tomer.visceral.platform.client.event;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/** Draws extra decorations on top of an item rendered in a gui. */
@FunctionalInterface
public interface ItemDecorator {
	boolean render(GuiGraphics guiGraphics, Font font, ItemStack stack, int x, int y);
}
