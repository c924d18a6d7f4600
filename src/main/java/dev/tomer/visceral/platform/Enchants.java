/*
 * Reads enchantment levels straight off a stack's enchantments component and turns them into
 * values. It covers a lookup by key, main-hand shortcuts, a drop-prevention check and a melee
 * damage bonus at fixed rates per level.
 */
package dev.tomer.visceral.platform;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/** What an enchant level is worth, off the item's enchantments component. */
public final class Enchants {
  private Enchants() {}

  /** An enchantment's level on a stack, zero when it is not there. */
  public static int level(ItemStack stack, ResourceKey<Enchantment> enchantment) {
    // A stack without the component falls back to the empty set, so the loop finds nothing and the
    // level is 0.
    ItemEnchantments all = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    for (var entry : all.entrySet()) {
      if (entry.getKey().is(enchantment)) return entry.getIntValue();
    }
    return 0;
  }

  public static final ResourceKey<Enchantment> LOOTING = Enchantments.LOOTING;

  public static final ResourceKey<Enchantment> EFFICIENCY = Enchantments.EFFICIENCY;

  /** Fire Aspect's level on the entity's main-hand item. */
  public static int fireAspect(LivingEntity entity) {
    return level(entity.getMainHandItem(), Enchantments.FIRE_ASPECT);
  }

  /** Knockback's level on the entity's main-hand item. */
  public static int knockback(LivingEntity entity) {
    return level(entity.getMainHandItem(), Enchantments.KNOCKBACK);
  }

  /** Whether the stack has an enchantment that prevents it dropping, such as Curse of Vanishing. */
  public static boolean vanishes(ItemStack stack) {
    return net.minecraft.world.item.enchantment.EnchantmentHelper
        .has(stack, EnchantmentEffectComponents.PREVENT_EQUIPMENT_DROP);
  }

  /** Everything a swung stack adds to a hit on this target: Sharpness's tiered bonus and Smite
   * or Bane of Arthropods against the matching kind. */
  public static float damageBonus(ItemStack stack, LivingEntity target) {
    float bonus = 0.0F;
    int sharpness = level(stack, Enchantments.SHARPNESS);
    // The guard keeps level 0 from adding the flat 0.5: Sharpness 3 gives 0.5*3+0.5 = 2.0.
    if (sharpness > 0) bonus += 0.5F * sharpness + 0.5F;
    // Smite and Bane add 2.5 per level, only when the target is of the matching kind: Smite 2 on
    // an undead target adds 5.0. The checks are separate, so a target counting as both kinds gets
    // both bonuses.
    if (MobKinds.undead(target)) bonus += 2.5F * level(stack, Enchantments.SMITE);
    if (MobKinds.arthropod(target)) bonus += 2.5F * level(stack, Enchantments.BANE_OF_ARTHROPODS);
    return bonus;
  }
}
