/*
 * Stand-in for the host's net.minecraft.client.gui.GuiGraphics: only the members the mod calls.
 */
package net.minecraft.client.gui;

public class GuiGraphics {
}
