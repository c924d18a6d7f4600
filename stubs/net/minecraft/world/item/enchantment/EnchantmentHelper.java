/*
 * Stand-in for the host's net.minecraft.world.item.enchantment.EnchantmentHelper: questions about a stack's enchantments, only the members the mod calls.
 */
package net.minecraft.world.item.enchantment;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    public static boolean has(ItemStack stack, DataComponentType<?> effect) {
        for (Object2IntMap.Entry<Holder<Enchantment>> e : stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).entrySet())
            if (e.getKey().value().effects().has(effect)) return true;
        return false;
    }
}
