/*
 * Stand-in for the host's net.minecraft.client.resources.sounds.SimpleSoundInstance: only the members the mod calls.
 */
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch) {
        super(sound.getLocation(), source, SoundInstance.createUnseededRandom());
        this.volume = volume;
        this.pitch = pitch;
        this.relative = true;
    }

    /**
     * Attenuation stays LINEAR here, while the game's UI sounds use NONE.
     */
    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) { return new SimpleSoundInstance(sound.value(), SoundSource.MASTER, 0.25F, pitch); }
}
