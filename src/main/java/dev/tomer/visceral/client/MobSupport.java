/*
 * A replaceable answerer for why a mob type falls back, giving a Component to show or null. The
 * answerer in use lives in Holder because interface fields are always static final.
 */
package dev.tomer.visceral.client;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;

/**
 * Answers why a mob type falls back, as a reason to show, or {@code null} when it does not.
 */
@FunctionalInterface
public interface MobSupport {

	/** Answers {@code null} for every type. */
	MobSupport NONE = type -> null;

	/** The reason {@code type} falls back, or {@code null}. */
	@Nullable Component fallbackReason (EntityType < ? > type);

	/** The answerer in use. */
	static MobSupport current () { return Holder.current; }

	/** Sets the answerer; {@code null} restores {@link #NONE}. */
	static void use (@Nullable final MobSupport source) {
		// current() therefore never returns null.
		Holder.current = source == null ? NONE : source;
	}

	/** Holds the answerer in use. */
	final class Holder {
		/**
		 * Starts as NONE, so every type answers null until use is called.
		 */
		private static MobSupport current = NONE;
		private Holder () {}
	}
}
