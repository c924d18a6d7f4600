/*
 * Stand-in for the host's net.minecraft.core.particles.SimpleParticleType: a kind of particle with no settings, which is its own options.
 */
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(String name) { super(name); }
    @Override public SimpleParticleType getType() { return this; }
}
