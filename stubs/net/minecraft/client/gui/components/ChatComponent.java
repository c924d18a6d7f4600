/*
 * Stand-in for the host's net.minecraft.client.gui.components.ChatComponent: only the members the mod calls.
 */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> allMessages = new ArrayList<>();

    public void clearMessages(boolean clearSentHistory) { allMessages.clear(); }
    public int getWidth() { return 320; }
    public int getHeight() { return 180; }
    public double getScale() { return 1.0; }
}
