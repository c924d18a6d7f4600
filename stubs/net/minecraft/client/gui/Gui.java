/*
 * Stand-in for the host's net.minecraft.client.gui.Gui: only the members the mod calls.
 */
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private int tickCount;

    public ChatComponent getChat() { return chat; }
    public int getGuiTicks() { return tickCount; }
}
