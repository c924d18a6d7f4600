/*
 * Stand-in for the host's net.minecraft.client.gui.components.AbstractButton: only the members the mod calls.
 */
package net.minecraft.client.gui.components;

public class AbstractButton {
}
