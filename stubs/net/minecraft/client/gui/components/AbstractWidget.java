/*
 * Stand-in for the host's net.minecraft.client.gui.components.AbstractWidget: only the members the mod calls.
 */
package net.minecraft.client.gui.components;

public class AbstractWidget {
}
