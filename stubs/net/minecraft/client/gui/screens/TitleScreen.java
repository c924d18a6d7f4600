/*
 * Stand-in for the host's net.minecraft.client.gui.screens.TitleScreen: only the members the mod calls.
 */
package net.minecraft.client.gui.screens;

public class TitleScreen {
}
