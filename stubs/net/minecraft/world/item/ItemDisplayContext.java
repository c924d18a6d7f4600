/*
 * Stand-in for the host's net.minecraft.world.item.ItemDisplayContext: only the members the mod calls.
 */
package net.minecraft.world.item;

public class ItemDisplayContext {
}
