/*
 * Stand-in for the host's net.minecraft.client.gui.Gui: only the members the mod calls.
 */
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private final RandomSource random = RandomSource.create();
    private int tickCount;

    public ChatComponent getChat() { return chat; }
    public int getGuiTicks() { return tickCount; }

    /** Draws the health bar's hearts; the stand-in draws nothing. */
    private void renderHearts(GuiGraphics graphics, Player player, int x, int y, int rowHeight, int regenIndex, float maxHealth,
                              int health, int displayHealth, int absorption, boolean blinking) { }
}
