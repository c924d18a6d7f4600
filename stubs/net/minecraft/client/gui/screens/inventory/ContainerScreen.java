/*
 * Stand-in for the host's net.minecraft.client.gui.screens.inventory.ContainerScreen: only the members the mod calls.
 */
package net.minecraft.client.gui.screens.inventory;

public class ContainerScreen {
}
