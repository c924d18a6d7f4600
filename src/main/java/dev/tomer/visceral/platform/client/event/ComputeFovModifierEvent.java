package dev.tomer.visceral.platform.client.event;

import dev.tomer.visceral.platform.event.Event;

import net.minecraft.world.entity.player.Player;

/** The player's field-of-view modifier, as sprinting or a drawn bow set it; listeners may change the new one. */
public class ComputeFovModifierEvent extends Event {
	private final Player player;
	private final float fovModifier;
	private float newFovModifier;

	public ComputeFovModifierEvent(Player player, float fovModifier) {
		this.player = player;
		this.fovModifier = fovModifier;
		this.newFovModifier = fovModifier;
	}

	public Player getPlayer() {
		return player;
	}

	public float getNewFovModifier() {
		return newFovModifier;
	}

	public void setNewFovModifier(float newFovModifier) {
		this.newFovModifier = newFovModifier;
	}
}
