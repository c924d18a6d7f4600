/*
 * Stand-in for the host's net.minecraft.client.particle.ParticleRenderType: only the members the mod calls.
 */
package net.minecraft.client.particle;

public interface ParticleRenderType {
    ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = new ParticleRenderType() { };
    ParticleRenderType NO_RENDER = new ParticleRenderType() { };
}
