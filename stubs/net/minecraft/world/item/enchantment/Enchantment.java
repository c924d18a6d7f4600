/*
 * Stand-in for the host's net.minecraft.world.item.enchantment.Enchantment: only the members the mod calls.
 */
package net.minecraft.world.item.enchantment;

public class Enchantment {
}
