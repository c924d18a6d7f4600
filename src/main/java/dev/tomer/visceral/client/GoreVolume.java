/*
 * Applies the gore sound volume setting to the mod's own sounds as the game is about to play
 * them. At 0 the sound is dropped; below 1 it is wrapped in a Quieter that answers every question
 * from the sound itself but scales its volume. The sound is not resolved yet when the event fires,
 * so its volume is read only when the game asks, through the wrapper. A ticking sound keeps
 * ticking through the wrapper.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.platform.client.event.sound.PlaySoundEvent;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/**
 * The volume of the mod's own sounds, on top of the game's sliders.
 */
final class GoreVolume {
    private GoreVolume() {}

    static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        if (sound == null || !Visceral.MOD_ID.equals(sound.getLocation().getNamespace())) return;
        float volume = (float) (double) VisceralConfig.CLIENT.goreSoundVolume.get();
        if (volume >= 1f) return;
        event.setSound(volume <= 0f ? null : sound instanceof TickableSoundInstance ticking
                ? new TickingQuieter(ticking, volume) : new Quieter(sound, volume));
    }

    /** A sound played at a share of its own volume. */
    private static class Quieter implements SoundInstance {
        final SoundInstance inner;
        private final float share;

        Quieter(SoundInstance inner, float share) {
            this.inner = inner;
            this.share = share;
        }

        @Override public float getVolume() { return inner.getVolume() * share; }
        @Override public ResourceLocation getLocation() { return inner.getLocation(); }
        @Override @Nullable public WeighedSoundEvents resolve(SoundManager manager) { return inner.resolve(manager); }
        @Override public Sound getSound() { return inner.getSound(); }
        @Override public SoundSource getSource() { return inner.getSource(); }
        @Override public boolean isLooping() { return inner.isLooping(); }
        @Override public boolean isRelative() { return inner.isRelative(); }
        @Override public int getDelay() { return inner.getDelay(); }
        @Override public float getPitch() { return inner.getPitch(); }
        @Override public double getX() { return inner.getX(); }
        @Override public double getY() { return inner.getY(); }
        @Override public double getZ() { return inner.getZ(); }
        @Override public SoundInstance.Attenuation getAttenuation() { return inner.getAttenuation(); }
        @Override public boolean canStartSilent() { return inner.canStartSilent(); }
        @Override public boolean canPlaySound() { return inner.canPlaySound(); }
    }

    /** The same for a sound that ticks, such as a loop that follows its source. */
    private static final class TickingQuieter extends Quieter implements TickableSoundInstance {
        TickingQuieter(TickableSoundInstance inner, float share) {
            super(inner, share);
        }

        @Override public boolean isStopped() { return ((TickableSoundInstance) inner).isStopped(); }
        @Override public void tick() { ((TickableSoundInstance) inner).tick(); }
    }
}
