/*
 * Stand-in for the host's net.minecraftforge.client.IItemDecorator: only the members the mod calls.
 */
package net.minecraftforge.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/** Draws over an item's slot; true when it changed the render state. */
@FunctionalInterface
public interface IItemDecorator {
    boolean render(GuiGraphics guiGraphics, Font font, ItemStack stack, int xOffset, int yOffset);
}
