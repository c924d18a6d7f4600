/*
 * Stand-in for the host's net.minecraft.core.particles.ItemParticleOption: a particle showing an item.
 */
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public record ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack item) implements ParticleOptions {
    @Override public ParticleType<ItemParticleOption> getType() { return type; }
    public ItemStack getItem() { return item; }
}
