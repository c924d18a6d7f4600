/*
 * Stand-in for the host's net.minecraft.client.resources.sounds.SoundInstance: only the members the mod calls.
 */
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    static RandomSource createUnseededRandom() { return RandomSource.create(); }

    ResourceLocation getLocation();
    WeighedSoundEvents resolve(SoundManager manager);
    Sound getSound();
    SoundSource getSource();
    boolean isLooping();
    boolean isRelative();
    int getDelay();
    float getVolume();
    float getPitch();
    double getX();
    double getY();
    double getZ();
    Attenuation getAttenuation();

    default boolean canStartSilent() { return false; }
    default boolean canPlaySound() { return true; }

    enum Attenuation { NONE, LINEAR }
}
