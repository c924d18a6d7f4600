/*
 * Hands listeners a sound about to play and lets them swap it or set it to null. The original
 * sound and its location path are captured once at construction, so they stay fixed whatever
 * listeners set.
 */
package dev.tomer.visceral.platform.client.event.sound;

import dev.tomer.visceral.platform.event.Event;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Fired before a sound instance is played; replace the sound to control what is played. */
public class PlaySoundEvent extends Event {
	private final String name;
	private final SoundInstance source;
	/**
	 * Starts equal to the original and is the only field listeners can change.
	 */
	@Nullable
	private SoundInstance sound;

	public PlaySoundEvent(SoundInstance sound) {
		this.source = sound;
		this.sound = sound;
		// Calls into the sound, so a null sound fails here; the name is computed once from the
		// original and does not follow setSound.
		name = sound.getLocation().getPath();
	}

	/**
	 * The path of the original sound's location.
	 */
	public String getName() {
		return this.name;
	}

	public SoundInstance getOriginalSound() {
		return source;
	}

	/**
	 * The sound that will be played, or null if none.
	 */
	@Nullable
	public SoundInstance getSound() {
		return this.sound;
	}

	/**
	 * Sets the sound that will be played, or null if no sound should be played.
	 */
	public void setSound(@Nullable SoundInstance newSound) {
		this.sound = newSound;
	}
}
