/*
 * Stand-in for the host's net.minecraft.core.particles.ParticleOptions: a particle to spawn, with its settings.
 */
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
