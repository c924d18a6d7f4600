/*
 * Stand-in for the host's net.minecraft.world.item.alchemy.Potion: a kind of potion and the effects it gives.
 */
package net.minecraft.world.item.alchemy;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;

public record Potion(String name, List<MobEffectInstance> effects) {
}
