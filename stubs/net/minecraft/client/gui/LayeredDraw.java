/*
 * Stand-in for the host's net.minecraft.client.gui.LayeredDraw: only the members the mod calls.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    private final List<Layer> layers = new ArrayList<>();

    public LayeredDraw add(Layer layer) { layers.add(layer); return this; }

    /**
     * Unlike the host, layers here are all drawn at one depth, with no forward step between them.
     */
    public void render(GuiGraphics graphics, DeltaTracker delta) {
        for (Layer layer : layers) layer.render(graphics, delta);
    }

    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker delta);
    }
}
