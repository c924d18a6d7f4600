/*
 * Stand-in for the host's net.minecraft.client.resources.sounds.AbstractSoundInstance: only the members the mod calls.
 */
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final ResourceLocation location;
    protected final SoundSource source;
    protected final RandomSource random;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x, y, z;
    protected boolean looping;
    protected int delay;
    protected boolean relative;

    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) {
        this.location = location;
        this.source = source;
        this.random = random;
    }

    public ResourceLocation getLocation() { return location; }
    public SoundSource getSource() { return source; }
    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    @Override
    public boolean isLooping() { return looping; }
}
