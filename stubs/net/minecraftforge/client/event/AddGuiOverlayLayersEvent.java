/*
 * Stand-in for the host's net.minecraftforge.client.event.AddGuiOverlayLayersEvent: posted on the
 * mod bus with the GUI's root layered draw, for mods to add their layers to it.
 */
package net.minecraftforge.client.event;

import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.eventbus.api.Event;

public class AddGuiOverlayLayersEvent extends Event {
    private final ForgeLayeredDraw layeredDraw;

    public AddGuiOverlayLayersEvent(ForgeLayeredDraw layeredDraw) { this.layeredDraw = layeredDraw; }

    public ForgeLayeredDraw getLayeredDraw() { return layeredDraw; }
}
