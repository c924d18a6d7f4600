package dev.tomer.visceral.platform.client.event;

import dev.tomer.visceral.platform.event.Event;

import java.util.List;

/** Lets listeners add to what the game's own overlays show. */
public abstract class CustomizeGuiOverlayEvent extends Event {
	/** The lines of the debug screen, left and right; listeners add their own. */
	public static class DebugText extends CustomizeGuiOverlayEvent {
		private final List<String> left;
		private final List<String> right;

		public DebugText(List<String> left, List<String> right) {
			this.left = left;
			this.right = right;
		}

		public List<String> getRight() {
			return right;
		}
	}
}
