/*
 * Describes a sound played in a level: the level, an optional sound supplier and the sound source.
 * It is cancelable; AtPosition adds a fixed world position and keeps that marking. All fields are
 * final, so listeners can read or cancel the event but cannot swap the sound.
 */
package dev.tomer.visceral.platform.event;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Fired when a sound is played in a level. Cancelable. */
@Cancelable
public class PlayLevelSoundEvent extends Event {
	private final Level level;
	/**
	 * May be null, so callers of getSound must check it before calling get.
	 */
	@Nullable
	private final Supplier<SoundEvent> sound;
	private final SoundSource source;

	public PlayLevelSoundEvent(Level level, @Nullable Supplier<SoundEvent> sound, SoundSource source) {
		this.level = level;
		this.sound = sound;
		this.source = source;
	}

	public Level getLevel() {
		return level;
	}

	/**
	 * The sound to play, or null.
	 */
	@Nullable
	public Supplier<SoundEvent> getSound() {
		return sound;
	}

	/**
	 * The source of the sound.
	 */
	public SoundSource getSource() {
		return source;
	}

	/** A level sound played at a position. */
	@Cancelable
	public static class AtPosition extends PlayLevelSoundEvent {
		/**
		 * Set once after the base constructor and never changed.
		 */
		private final Vec3 position;

		public AtPosition(Level level, Vec3 position, @Nullable Supplier<SoundEvent> sound, SoundSource source) {
			super(level, sound, source);
			this.position = position;
		}

		public Vec3 getPosition() {
			return position;
		}
	}
}
