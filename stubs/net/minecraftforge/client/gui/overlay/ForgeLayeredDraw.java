/*
 * Stand-in for the host's net.minecraftforge.client.gui.overlay.ForgeLayeredDraw: only the members the mod calls.
 */
package net.minecraftforge.client.gui.overlay;

public class ForgeLayeredDraw {
}
