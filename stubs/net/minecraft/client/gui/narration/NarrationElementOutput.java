/*
 * Stand-in for the host's net.minecraft.client.gui.narration.NarrationElementOutput: only the members the mod calls.
 */
package net.minecraft.client.gui.narration;

public class NarrationElementOutput {
}
