/*
 * Stand-in for the host's net.minecraft.world.item.ArmorMaterial: only the members the mod calls.
 */
package net.minecraft.world.item;

public class ArmorMaterial {
}
