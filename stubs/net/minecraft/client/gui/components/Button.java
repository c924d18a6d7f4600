/*
 * Stand-in for the host's net.minecraft.client.gui.components.Button: only the members the mod calls.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class Button extends AbstractButton {
    protected final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    @Override
    public void onPress() { onPress.onPress(this); }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }

    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private Tooltip tooltip;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        public Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }

        public Builder pos(int x, int y) { this.x = x; this.y = y; return this; }
        public Builder width(int width) { this.width = width; return this; }
        public Builder size(int width, int height) { this.width = width; this.height = height; return this; }
        public Builder bounds(int x, int y, int width, int height) { return pos(x, y).size(width, height); }
        public Builder tooltip(Tooltip tooltip) { this.tooltip = tooltip; return this; }

        public Button build() {
            Button button = new Button(x, y, width, height, message, onPress);
            button.setTooltip(tooltip);
            return button;
        }
    }
}
