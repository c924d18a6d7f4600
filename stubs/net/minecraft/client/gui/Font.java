/*
 * Stand-in for the host's net.minecraft.client.gui.Font: only the members the mod calls.
 */
package net.minecraft.client.gui;

public class Font {
}
