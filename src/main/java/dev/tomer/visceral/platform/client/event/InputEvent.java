/*
 * Input the client receives: a mouse button before the game handles it, and a press of the
 * attack, use or pick-block key. Canceling either stops the game's own handling.
 */
package dev.tomer.visceral.platform.client.event;

import dev.tomer.visceral.platform.event.Cancelable;
import dev.tomer.visceral.platform.event.Event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;

/** Player input on the client. */
public abstract class InputEvent extends Event {
	/** A mouse button; action is GLFW's press or release, modifiers its bit set. */
	public abstract static class MouseButton extends InputEvent {
		private final int button;
		private final int action;
		private final int modifiers;

		protected MouseButton(int button, int action, int modifiers) {
			this.button = button;
			this.action = action;
			this.modifiers = modifiers;
		}

		public int getButton() {
			return button;
		}

		public int getAction() {
			return action;
		}

		public int getModifiers() {
			return modifiers;
		}

		@Cancelable
		public static class Pre extends MouseButton {
			public Pre(int button, int action, int modifiers) {
				super(button, action, modifiers);
			}
		}
	}

	/** The attack (button 0), use-item (1) or pick-block (2) key is pressed; canceling can still swing the hand. */
	@Cancelable
	public static class InteractionKeyMappingTriggered extends InputEvent {
		private final int button;
		private final KeyMapping keyMapping;
		private final InteractionHand hand;
		private boolean handSwing = true;

		public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand) {
			this.button = button;
			this.keyMapping = keyMapping;
			this.hand = hand;
		}

		public void setSwingHand(boolean value) {
			handSwing = value;
		}

		public boolean shouldSwingHand() {
			return handSwing;
		}

		public InteractionHand getHand() {
			return hand;
		}

		public boolean isAttack() {
			return button == 0;
		}

		public boolean isUseItem() {
			return button == 1;
		}
	}
}
