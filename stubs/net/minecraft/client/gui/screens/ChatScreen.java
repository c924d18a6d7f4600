/*
 * Stand-in for the host's net.minecraft.client.gui.screens.ChatScreen: only the members the mod calls.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    private final String initial;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
