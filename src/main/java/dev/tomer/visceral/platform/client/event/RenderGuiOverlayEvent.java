/*
 * Carries the graphics context, partial tick and overlay id for one gui overlay render. The base
 * event is not itself marked Cancelable; only its Pre subclass is, so listeners can skip an
 * overlay before it draws. The game window is looked up fresh on each call rather than stored.
 */
package dev.tomer.visceral.platform.client.event;

import com.mojang.blaze3d.platform.Window;

import dev.tomer.visceral.platform.event.Cancelable;
import dev.tomer.visceral.platform.event.Event;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Fired around the render of a gui overlay. Cancelable via {@link Pre}. */
public class RenderGuiOverlayEvent extends Event {
	private final GuiGraphics guiGraphics;
	private final float partialTick;
	private final NamedGuiOverlay overlay;

	public RenderGuiOverlayEvent(GuiGraphics guiGraphics, float partialTick, NamedGuiOverlay overlay) {
		this.guiGraphics = guiGraphics;
		this.partialTick = partialTick;
		this.overlay = overlay;
	}

	/** The game window. */
	public Window getWindow() {
		// Read from the global client instance on every call, so it reflects the current window
		// size rather than the size when the event was built.
		return Minecraft.getInstance().getWindow();
	}

	public GuiGraphics getGuiGraphics() {
		return guiGraphics;
	}

	/**
	 * The fraction of a game tick that has elapsed, used to smooth motion between ticks.
	 */
	public float getPartialTick() {
		return partialTick;
	}

	public NamedGuiOverlay getOverlay() {
		return overlay;
	}

	/**
	 * Only this subclass carries Cancelable, so cancelling applies to the before-render phase.
	 */
	@Cancelable
	public static class Pre extends RenderGuiOverlayEvent {
		public Pre(GuiGraphics guiGraphics, float partialTick, NamedGuiOverlay overlay) {
			super(guiGraphics, partialTick, overlay);
		}
	}

	/** A gui overlay, by id. */
	public record NamedGuiOverlay(ResourceLocation id) {}
}
