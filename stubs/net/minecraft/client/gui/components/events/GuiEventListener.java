/*
 * Stand-in for the host's net.minecraft.client.gui.components.events.GuiEventListener: only the members the mod calls.
 */
package net.minecraft.client.gui.components.events;

public class GuiEventListener {
}
