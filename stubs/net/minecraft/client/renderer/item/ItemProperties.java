/*
 * Stand-in for the host's net.minecraft.client.renderer.item.ItemProperties: only the members the mod calls.
 */
package net.minecraft.client.renderer.item;

public class ItemProperties {
}
