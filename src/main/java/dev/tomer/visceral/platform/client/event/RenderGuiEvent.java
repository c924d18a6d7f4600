/*
 * Pairs two events around one GUI frame, sharing the window, the GUI graphics they draw through
 * and the partial tick; Pre draws before the overlays, Post after them.
 */
package dev.tomer.visceral.platform.client.event;

import com.mojang.blaze3d.platform.Window;

import dev.tomer.visceral.platform.event.Event;

import net.minecraft.client.gui.GuiGraphics;

/** The whole in-game GUI is drawn: Pre before every overlay, Post after them. */
public abstract class RenderGuiEvent extends Event {
	private final Window window;
	private final GuiGraphics guiGraphics;
	private final float partialTick;

	protected RenderGuiEvent(Window window, GuiGraphics guiGraphics, float partialTick) {
		this.window = window;
		this.guiGraphics = guiGraphics;
		this.partialTick = partialTick;
	}

	public Window getWindow() {
		return window;
	}

	public GuiGraphics getGuiGraphics() {
		return guiGraphics;
	}

	public float getPartialTick() {
		return partialTick;
	}

	/**
	 * Neither Pre nor Post carries Cancelable, so setCanceled on them throws
	 * UnsupportedOperationException unless the loader bridge seeded its own event as cancelable.
	 */
	public static class Pre extends RenderGuiEvent {
		public Pre(Window window, GuiGraphics guiGraphics, float partialTick) {
			super(window, guiGraphics, partialTick);
		}
	}

	public static class Post extends RenderGuiEvent {
		public Post(Window window, GuiGraphics guiGraphics, float partialTick) {
			super(window, guiGraphics, partialTick);
		}
	}
}
