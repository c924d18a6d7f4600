/*
 * Stand-in for the host's net.minecraft.client.gui.screens.TitleScreen: only the members the mod calls.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.translatable("narrator.screen.title")); }
}
