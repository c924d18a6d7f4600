/*
 * Stand-in for the host's net.minecraftforge.client.event.sound.PlaySoundEvent: only the members the mod calls.
 */
package net.minecraftforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.eventbus.api.Event;

/** Posted before a sound plays; listeners may play another in its place, or none (null). */
public class PlaySoundEvent extends Event {
    private final SoundInstance originalSound;
    private SoundInstance sound;

    public PlaySoundEvent(SoundInstance sound) { this.originalSound = this.sound = sound; }

    public SoundInstance getOriginalSound() { return originalSound; }
    public SoundInstance getSound() { return sound; }
    public void setSound(SoundInstance value) { sound = value; }
}
