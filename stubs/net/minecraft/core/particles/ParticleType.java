/*
 * Stand-in for the host's net.minecraft.core.particles.ParticleType: one kind of particle, with the kind of its settings.
 */
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    private final String name;

    public ParticleType(String name) { this.name = name; }
    @Override public String toString() { return "minecraft:" + name; }
}
