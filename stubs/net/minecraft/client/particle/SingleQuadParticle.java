/*
 * Stand-in for the host's net.minecraft.client.particle.SingleQuadParticle: only the members the mod calls.
 */
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) { super(level, x, y, z); }

    public float getQuadSize(float partialTick) { return quadSize; }

    @Override
    public Particle scale(float scale) {
        quadSize *= scale;
        return super.scale(scale);
    }

    protected abstract float getU0();
    protected abstract float getU1();
    protected abstract float getV0();
    protected abstract float getV1();
}
