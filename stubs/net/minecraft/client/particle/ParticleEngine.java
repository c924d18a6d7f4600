/*
 * Stand-in for the host's net.minecraft.client.particle.ParticleEngine: only the members the mod calls.
 */
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.particles.ParticleOptions;

/** Holds the live particles and the particles' atlas; the stand-in draws none. */
public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    /** Registers the particles' atlas with the texture manager, as the game's engine does. */
    public ParticleEngine(TextureManager textureManager) {
        TextureAtlas atlas = new TextureAtlas(TextureAtlas.LOCATION_PARTICLES);
        textureManager.register(atlas.location(), atlas);
    }

    public void add(Particle particle) { particles.add(particle); }

    /** Ticks each live particle, then drops the removed ones; particles added meanwhile first tick next time. */
    public void tick() {
        for (Particle particle : List.copyOf(particles)) if (particle.isAlive()) particle.tick();
        particles.removeIf(particle -> !particle.isAlive());
    }

    /** Makes a particle through its type's provider; the stand-in registers none, so none is made. */
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) { return null; }
}
