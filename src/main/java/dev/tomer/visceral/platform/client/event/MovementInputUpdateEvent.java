package dev.tomer.visceral.platform.client.event;

import dev.tomer.visceral.platform.event.Event;

import net.minecraft.client.player.Input;
import net.minecraft.world.entity.player.Player;

/** The player's movement input has been read for this tick; listeners may change it in place. */
public class MovementInputUpdateEvent extends Event {
	private final Player player;
	private final Input input;

	public MovementInputUpdateEvent(Player player, Input input) {
		this.player = player;
		this.input = input;
	}

	public Player getEntity() {
		return player;
	}

	public Input getInput() {
		return input;
	}
}
