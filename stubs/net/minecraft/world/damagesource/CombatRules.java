/*
 * Stand-in for the host's net.minecraft.world.damagesource.CombatRules: only the members the mod calls.
 */
package net.minecraft.world.damagesource;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public class CombatRules {
    public static float getDamageAfterAbsorb(LivingEntity entity, float damage, DamageSource source, float armor, float toughness) {
        float t = 2.0F + toughness / 4.0F;
        float effective = Mth.clamp(armor - damage / t, armor * 0.2F, 20.0F);
        return damage * (1.0F - effective / 25.0F);
    }
}
