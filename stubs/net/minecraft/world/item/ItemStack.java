/*
 * Stand-in for the host's net.minecraft.world.item.ItemStack: only the members the mod calls.
 */
package net.minecraft.world.item;

public class ItemStack {
}
