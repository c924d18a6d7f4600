/*
 * Stand-in for the host's net.minecraft.world.effect.MobEffects: only the members the mod calls.
 */
package net.minecraft.world.effect;

public class MobEffects {
}
