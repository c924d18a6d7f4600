/*
 * Stand-in for the host's net.minecraft.client.gui.components.Renderable: only the members the mod calls.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public interface Renderable {
    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
