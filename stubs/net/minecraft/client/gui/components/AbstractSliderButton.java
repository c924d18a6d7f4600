/*
 * Stand-in for the host's net.minecraft.client.gui.components.AbstractSliderButton: only the members the mod calls.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();
    protected abstract void applyValue();

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }

    @Override
    public void onClick(double mouseX, double mouseY) { setValueFromMouse(mouseX); }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) { setValueFromMouse(mouseX); }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Arrow keys move the value at once here; the host first needs Enter or Space to put the
        // slider into editing before arrows change it.
        if (keyCode != GLFW.GLFW_KEY_LEFT && keyCode != GLFW.GLFW_KEY_RIGHT) return false;
        setValue(value + (keyCode == GLFW.GLFW_KEY_LEFT ? -1.0F : 1.0F) / (width - 8));
        return true;
    }

    private void setValueFromMouse(double mouseX) { setValue((mouseX - (getX() + 4)) / (width - 8)); }

    private void setValue(double next) {
        double old = value;
        value = Math.max(0.0, Math.min(1.0, next));
        if (old != value) applyValue();
        updateMessage();
    }
}
