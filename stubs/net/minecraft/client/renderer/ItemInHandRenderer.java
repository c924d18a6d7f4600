/*
 * Stand-in for the host's net.minecraft.client.renderer.ItemInHandRenderer: only the members the mod calls.
 */
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
