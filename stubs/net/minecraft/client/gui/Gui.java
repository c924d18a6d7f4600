/*
 * Stand-in for the host's net.minecraft.client.gui.Gui: only the members the mod calls. It holds the
 * GUI's root layered draw, which the loader hands to the mods to add their layers to, and draws it
 * each frame.
 */
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private final RandomSource random = RandomSource.create();
    private final ForgeLayeredDraw layers = ForgeLayeredDraw.root();
    private int tickCount;

    public ChatComponent getChat() { return chat; }
    public int getGuiTicks() { return tickCount; }
    public ForgeLayeredDraw getLayers() { return layers; }

    /** Draws the GUI's layers, in order, for one frame. */
    public void render(GuiGraphics graphics, DeltaTracker delta) { layers.render(graphics, delta); }

    /** Draws the health bar's hearts; the stand-in draws nothing. */
    private void renderHearts(GuiGraphics graphics, Player player, int x, int y, int rowHeight, int regenIndex, float maxHealth,
                              int health, int displayHealth, int absorption, boolean blinking) { }
}
