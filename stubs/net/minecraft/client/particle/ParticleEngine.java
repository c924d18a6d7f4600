/*
 * Stand-in for the host's net.minecraft.client.particle.ParticleEngine: only the members the mod calls.
 */
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.particles.ParticleOptions;

/** Holds the live particles; the stand-in draws none. */
public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    public void add(Particle particle) { particles.add(particle); }

    /** Makes a particle through its type's provider; the stand-in registers none, so none is made. */
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) { return null; }
}
