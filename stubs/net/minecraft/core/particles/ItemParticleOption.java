/*
 * Stand-in for the host's net.minecraft.core.particles.ItemParticleOption: only the members the mod calls.
 */
package net.minecraft.core.particles;

public class ItemParticleOption {
}
