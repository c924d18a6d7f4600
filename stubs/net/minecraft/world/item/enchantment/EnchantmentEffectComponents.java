/*
 * Stand-in for the host's net.minecraft.world.item.enchantment.EnchantmentEffectComponents: only the members the mod calls.
 */
package net.minecraft.world.item.enchantment;

public class EnchantmentEffectComponents {
}
