/*
 * Stand-in for the host's net.minecraft.client.resources.sounds.AbstractSoundInstance: only the members the mod calls.
 */
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected Sound sound;
    protected final ResourceLocation location;
    protected final SoundSource source;
    protected final RandomSource random;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x, y, z;
    protected boolean looping;
    protected int delay;
    protected Attenuation attenuation = Attenuation.LINEAR;
    protected boolean relative;

    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) {
        this.location = location;
        this.source = source;
        this.random = random;
    }

    @Override
    public WeighedSoundEvents resolve(SoundManager manager) {
        WeighedSoundEvents events = manager.getSoundEvent(location);
        // An unknown event sets sound to null here; the game uses an empty sound.
        sound = events == null ? null : events.getSound();
        return events;
    }

    @Override
    public ResourceLocation getLocation() { return location; }
    @Override
    public Sound getSound() { return sound; }
    @Override
    public SoundSource getSource() { return source; }
    @Override
    public boolean isLooping() { return looping; }
    @Override
    public boolean isRelative() { return relative; }
    @Override
    public int getDelay() { return delay; }
    /**
     * Returns the raw field; the game also multiplies volume and pitch by the chosen sound's own
     * values.
     */
    @Override
    public float getVolume() { return volume; }
    @Override
    public float getPitch() { return pitch; }
    @Override
    public double getX() { return x; }
    @Override
    public double getY() { return y; }
    @Override
    public double getZ() { return z; }
    @Override
    public Attenuation getAttenuation() { return attenuation; }
}
