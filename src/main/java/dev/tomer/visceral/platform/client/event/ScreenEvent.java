/*
 * Events about the screen that is open: its widgets once built, a new screen opening, its render,
 * and key and mouse presses before the screen handles them. Canceling an Opening keeps the old
 * screen; canceling a render's Pre keeps the screen from drawing; canceling a press keeps it from
 * the screen.
 */
package dev.tomer.visceral.platform.client.event;

import dev.tomer.visceral.platform.event.Cancelable;
import dev.tomer.visceral.platform.event.Event;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

/** Something happens on the open screen. */
public abstract class ScreenEvent extends Event {
	private final Screen screen;

	protected ScreenEvent(Screen screen) {
		this.screen = screen;
	}

	public Screen getScreen() {
		return screen;
	}

	/** The screen's widgets are built; listeners may add more. */
	public abstract static class Init extends ScreenEvent {
		private final List<GuiEventListener> listenerList;
		private final Consumer<GuiEventListener> add;
		private final Consumer<GuiEventListener> remove;

		protected Init(Screen screen, List<GuiEventListener> listenerList, Consumer<GuiEventListener> add, Consumer<GuiEventListener> remove) {
			super(screen);
			this.listenerList = listenerList;
			this.add = add;
			this.remove = remove;
		}

		public void addListener(GuiEventListener listener) {
			add.accept(listener);
		}

		public static class Post extends Init {
			public Post(Screen screen, List<GuiEventListener> listenerList, Consumer<GuiEventListener> add, Consumer<GuiEventListener> remove) {
				super(screen, listenerList, add, remove);
			}
		}
	}

	/** A screen is about to open over the current one, or none; listeners may swap it. */
	@Cancelable
	public static class Opening extends ScreenEvent {
		@Nullable
		private final Screen currentScreen;
		private Screen newScreen;

		public Opening(@Nullable Screen currentScreen, Screen screen) {
			super(screen);
			this.currentScreen = currentScreen;
			this.newScreen = screen;
		}

		public Screen getNewScreen() {
			return newScreen;
		}

		public void setNewScreen(Screen newScreen) {
			this.newScreen = newScreen;
		}
	}

	/** The screen renders on these graphics: Pre before it draws, Post after. */
	public abstract static class Render extends ScreenEvent {
		private final GuiGraphics guiGraphics;

		protected Render(Screen screen, GuiGraphics guiGraphics) {
			super(screen);
			this.guiGraphics = guiGraphics;
		}

		public GuiGraphics getGuiGraphics() {
			return guiGraphics;
		}

		@Cancelable
		public static class Pre extends Render {
			public Pre(Screen screen, GuiGraphics guiGraphics) {
				super(screen, guiGraphics);
			}
		}

		public static class Post extends Render {
			public Post(Screen screen, GuiGraphics guiGraphics) {
				super(screen, guiGraphics);
			}
		}
	}

	/** A key is pressed on the screen; GLFW's key and scan codes and modifier bits. */
	public abstract static class KeyPressed extends ScreenEvent {
		private final int keyCode;
		private final int scanCode;
		private final int modifiers;

		protected KeyPressed(Screen screen, int keyCode, int scanCode, int modifiers) {
			super(screen);
			this.keyCode = keyCode;
			this.scanCode = scanCode;
			this.modifiers = modifiers;
		}

		public int getKeyCode() {
			return keyCode;
		}

		public int getModifiers() {
			return modifiers;
		}

		@Cancelable
		public static class Pre extends KeyPressed {
			public Pre(Screen screen, int keyCode, int scanCode, int modifiers) {
				super(screen, keyCode, scanCode, modifiers);
			}
		}
	}

	/** A mouse button is pressed on the screen, at the cursor's point in GUI coordinates. */
	public abstract static class MouseButtonPressed extends ScreenEvent {
		private final double mouseX;
		private final double mouseY;
		private final int button;

		protected MouseButtonPressed(Screen screen, double mouseX, double mouseY, int button) {
			super(screen);
			this.mouseX = mouseX;
			this.mouseY = mouseY;
			this.button = button;
		}

		public int getButton() {
			return button;
		}

		@Cancelable
		public static class Pre extends MouseButtonPressed {
			public Pre(Screen screen, double mouseX, double mouseY, int button) {
				super(screen, mouseX, mouseY, button);
			}
		}
	}
}
