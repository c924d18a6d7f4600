/*
 * Stand-in for the host's net.minecraft.client.gui.Gui: only the members the mod calls.
 */
package net.minecraft.client.gui;

public class Gui {
}
