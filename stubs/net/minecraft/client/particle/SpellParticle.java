/*
 * Stand-in for the host's net.minecraft.client.particle.SpellParticle: only the members the mod calls.
 */
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class SpellParticle extends TextureSheetParticle {
    protected SpellParticle(ClientLevel level, double x, double y, double z) { super(level, x, y, z); }

    @Override
    public ParticleRenderType getRenderType() { return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT; }

    /** In the host this hides the particle before a player looking through a spyglass. */
    private boolean isCloseToScopingPlayer() { return false; }
}
