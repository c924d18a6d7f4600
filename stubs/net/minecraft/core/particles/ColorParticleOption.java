/*
 * Stand-in for the host's net.minecraft.core.particles.ColorParticleOption: a particle of one colour.
 */
package net.minecraft.core.particles;

public record ColorParticleOption(ParticleType<ColorParticleOption> type, float red, float green, float blue) implements ParticleOptions {
    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, float red, float green, float blue) { return new ColorParticleOption(type, red, green, blue); }
    @Override public ParticleType<ColorParticleOption> getType() { return type; }
}
