/*
 * Stand-in for the host's net.minecraft.client.gui.screens.ConfirmScreen: only the members the mod calls.
 */
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    protected final BooleanConsumer callback;
    private final Component message;
    private final Component yesButton;
    private final Component noButton;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yesButton, Component noButton) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    /**
     * Buttons here always sit at height / 6 + 96, while the host places them below the wrapped
     * message text.
     */
    @Override
    protected void init() {
        addRenderableWidget(Button.builder(yesButton, b -> callback.accept(true)).bounds(width / 2 - 155, height / 6 + 96, 150, 20).build());
        addRenderableWidget(Button.builder(noButton, b -> callback.accept(false)).bounds(width / 2 + 5, height / 6 + 96, 150, 20).build());
    }
}
