/*
 * Stand-in for the host's net.minecraft.client.color.item.ItemColor: only the members the mod calls.
 */
package net.minecraft.client.color.item;

public class ItemColor {
}
