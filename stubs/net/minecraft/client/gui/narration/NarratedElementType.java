/*
 * Stand-in for the host's net.minecraft.client.gui.narration.NarratedElementType: only the members the mod calls.
 */
package net.minecraft.client.gui.narration;

public enum NarratedElementType { TITLE, POSITION, HINT, USAGE }
