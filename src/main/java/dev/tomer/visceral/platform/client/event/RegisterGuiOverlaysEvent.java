/*
 * Declares registration of named gui overlays at three places in the draw order: below all others,
 * above all others, or above a target overlay.
 */
package dev.tomer.visceral.platform.client.event;

import dev.tomer.visceral.platform.client.gui.IGuiOverlay;
import dev.tomer.visceral.platform.event.Event;

import net.minecraft.resources.ResourceLocation;

/**
 * Registers named gui overlays.
 */
public abstract class RegisterGuiOverlaysEvent extends Event {

	public abstract void registerBelowAll(String id, IGuiOverlay overlay);

	/**
	 * The target is an overlay id such as VanillaGuiOverlay.id(), while the new overlay is named
	 * by a plain string id.
	 */
	public abstract void registerAbove(ResourceLocation target, String id, IGuiOverlay overlay);

	public abstract void registerAboveAll(String id, IGuiOverlay overlay);
}
