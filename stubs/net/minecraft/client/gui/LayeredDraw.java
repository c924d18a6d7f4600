/*
 * Stand-in for the host's net.minecraft.client.gui.LayeredDraw: only the members the mod calls.
 */
package net.minecraft.client.gui;

public class LayeredDraw {
}
