/*
 * Stand-in for the host's net.minecraftforge.client.event.ScreenEvent: only the members the mod calls.
 */
package net.minecraftforge.client.event;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class ScreenEvent extends Event {
    private final Screen screen;

    ScreenEvent(Screen screen) { this.screen = screen; }

    public Screen getScreen() { return screen; }

    public static class Init extends ScreenEvent {
        private final List<GuiEventListener> listeners;
        private final Consumer<GuiEventListener> add;
        private final Consumer<GuiEventListener> remove;

        Init(Screen screen, List<GuiEventListener> listeners, Consumer<GuiEventListener> add, Consumer<GuiEventListener> remove) {
            super(screen);
            this.listeners = listeners;
            this.add = add;
            this.remove = remove;
        }

        public List<GuiEventListener> getListenersList() { return listeners; }
        public void addListener(GuiEventListener listener) { add.accept(listener); }
        public void removeListener(GuiEventListener listener) { remove.accept(listener); }

        /** Posted once the screen has made its widgets. */
        public static class Post extends Init {
            public Post(Screen screen, List<GuiEventListener> listeners, Consumer<GuiEventListener> add, Consumer<GuiEventListener> remove) {
                super(screen, listeners, add, remove);
            }
        }
    }

    /** Posted before a screen opens; listeners may open another in its place, or cancel it. */
    @Cancelable
    public static class Opening extends ScreenEvent {
        private final Screen currentScreen;
        private Screen newScreen;

        public Opening(Screen currentScreen, Screen screen) {
            super(screen);
            this.currentScreen = currentScreen;
            this.newScreen = screen;
        }

        public Screen getCurrentScreen() { return currentScreen; }
        public Screen getNewScreen() { return newScreen; }
        public void setNewScreen(Screen screen) { newScreen = screen; }
    }

    public static class KeyPressed extends ScreenEvent {
        private final int keyCode;
        private final int scanCode;
        private final int modifiers;

        KeyPressed(Screen screen, int keyCode, int scanCode, int modifiers) {
            super(screen);
            this.keyCode = keyCode;
            this.scanCode = scanCode;
            this.modifiers = modifiers;
        }

        public int getKeyCode() { return keyCode; }
        public int getScanCode() { return scanCode; }
        public int getModifiers() { return modifiers; }

        /** Posted before the screen handles the key; canceling it keeps the screen from seeing it. */
        @Cancelable
        public static class Pre extends KeyPressed {
            public Pre(Screen screen, int keyCode, int scanCode, int modifiers) { super(screen, keyCode, scanCode, modifiers); }
        }
    }

    public static class MouseButtonPressed extends ScreenEvent {
        private final double mouseX;
        private final double mouseY;
        private final int button;

        MouseButtonPressed(Screen screen, double mouseX, double mouseY, int button) {
            super(screen);
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.button = button;
        }

        public double getMouseX() { return mouseX; }
        public double getMouseY() { return mouseY; }
        public int getButton() { return button; }

        @Cancelable
        public static class Pre extends MouseButtonPressed {
            public Pre(Screen screen, double mouseX, double mouseY, int button) { super(screen, mouseX, mouseY, button); }
        }
    }

    /** Posted around a screen's render, with the graphics it draws on. */
    public static class Render extends ScreenEvent {
        private final GuiGraphics guiGraphics;

        Render(Screen screen, GuiGraphics guiGraphics) {
            super(screen);
            this.guiGraphics = guiGraphics;
        }

        public GuiGraphics getGuiGraphics() { return guiGraphics; }

        /** Posted before the screen renders; canceling it keeps the screen from drawing. */
        @Cancelable
        public static class Pre extends Render {
            /**
             * This stub drops mouseX, mouseY and partialTick, so Render.Pre and Render.Post offer
             * no getters for them. Forge's Render keeps these values and returns them through
             * getMouseX, getMouseY and getPartialTick.
             */
            public Pre(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) { super(screen, guiGraphics); }
        }

        public static class Post extends Render {
            public Post(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) { super(screen, guiGraphics); }
        }
    }
}
