/*
 * Exposes vanilla's armour reduction of a single damage amount to common code.
 */
package dev.tomer.visceral.platform;

import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Per-amount damage algebra, on vanilla's own rules. */
public final class DamageMath {
  private DamageMath() {}

  /**
   * An amount after the victim's armour soaks it, by vanilla's own function (not
   * enchantments or effects).
   */
  public static float afterArmour(LivingEntity target, float amount, DamageSource source,
                                  float armour, float toughness) {
    // The armour and toughness are the caller's values and are not read off the target, so a hit
    // can be priced against altered armour.
    return CombatRules.getDamageAfterAbsorb(target, amount, source, armour, toughness);
  }
}
