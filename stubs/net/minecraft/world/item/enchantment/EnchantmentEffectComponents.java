/*
 * Stand-in for the host's net.minecraft.world.item.enchantment.EnchantmentEffectComponents: the kinds of effect an enchantment carries, those the mod names.
 */
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentType;

public class EnchantmentEffectComponents {
    public static final DataComponentType<Boolean> PREVENT_EQUIPMENT_DROP = new DataComponentType<>("prevent_equipment_drop", null, null);
}
