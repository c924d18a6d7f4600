/*
 * Stand-in for the host's net.minecraft.client.gui.screens.GenericMessageScreen: only the members the mod calls.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class GenericMessageScreen extends Screen {
    public GenericMessageScreen(Component message) { super(message); }

    @Override
    public boolean shouldCloseOnEsc() { return false; }
}
