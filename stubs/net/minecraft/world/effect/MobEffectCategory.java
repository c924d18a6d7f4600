/*
 * Stand-in for the host's net.minecraft.world.effect.MobEffectCategory: only the members the mod calls.
 */
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL, HARMFUL, NEUTRAL;
}
