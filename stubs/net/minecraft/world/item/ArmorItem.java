/*
 * Stand-in for the host's net.minecraft.world.item.ArmorItem: only the members the mod calls.
 */
package net.minecraft.world.item;

public class ArmorItem {
}
