/*
 * Lets listeners read the entity and change the name-tag text before it is drawn. The text is the
 * event's one mutable field, so whatever the last listener set is what the caller reads back with
 * getContent.
 */
package dev.tomer.visceral.platform.client.event;

import dev.tomer.visceral.platform.event.Event;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** Fired when a name tag is rendered above an entity; use {@link #setContent} to change what is drawn. */
public class RenderNameTagEvent extends Event {
	private final Entity entity;
	/**
	 * Starts as the content passed in and is replaced by setContent; each listener sees the value
	 * the one before it left.
	 */
	private Component nameplateContent;

	public RenderNameTagEvent(Entity entity, Component content) {
		this.entity = entity;
		this.nameplateContent = content;
	}

	/**
	 * Always true, so code that checks hasResult treats every name-tag event as carrying a result.
	 */
	@Override
	public boolean hasResult() { return true; }

	/** The entity whose nameplate is being rendered. */
	public Entity getEntity() {
		return this.entity;
	}

	/** The current nameplate text. */
	public Component getContent() {
		return this.nameplateContent;
	}

	/** Replaces the nameplate text. */
	public void setContent(Component contents) {
		this.nameplateContent = contents;
	}
}
