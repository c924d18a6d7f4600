/*
 * Names four vanilla gui overlays by id, so callers can pass them as the target of
 * RegisterGuiOverlaysEvent.registerAbove.
 */
package dev.tomer.visceral.platform.client.gui;

import dev.tomer.visceral.platform.Ids;

import net.minecraft.resources.ResourceLocation;

/**
 * Vanilla gui overlays, by id.
 */
public enum VanillaGuiOverlay {
	CROSSHAIR("crosshair"),
	HOTBAR("hotbar"),
	PLAYER_HEALTH("player_health"),
	FOOD_LEVEL("food_level");

	private final ResourceLocation id;

	VanillaGuiOverlay(String id) {
		// Each id is built once with Ids.of from the minecraft namespace and the constant's path
		// string.
		this.id = Ids.of("minecraft", id);
	}

	public ResourceLocation id() {
		return this.id;
	}
}
