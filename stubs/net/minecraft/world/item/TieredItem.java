/*
 * Stand-in for the host's net.minecraft.world.item.TieredItem: only the members the mod calls.
 */
package net.minecraft.world.item;

public class TieredItem {
}
