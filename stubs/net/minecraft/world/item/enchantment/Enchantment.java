/*
 * Stand-in for the host's net.minecraft.world.item.enchantment.Enchantment: an enchantment, defined by the effects it carries; only the members the mod calls.
 */
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentMap;

public record Enchantment(DataComponentMap effects) {
}
