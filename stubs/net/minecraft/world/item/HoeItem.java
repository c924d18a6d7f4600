/*
 * Stand-in for the host's net.minecraft.world.item.HoeItem: only the members the mod calls.
 */
package net.minecraft.world.item;

public class HoeItem {
}
