/*
 * Stand-in for the host's net.minecraft.client.gui.components.EditBox: only the members the mod calls.
 */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** A one-line text field: typed characters go in at the end, backspace takes the last one off. */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;
    private int textColor = 0xE0E0E0;

    public EditBox(Font font, int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    public String getValue() { return value; }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setTextColor(int textColor) { this.textColor = textColor; }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!active || !isFocused() || c < ' ' || c == 127 || value.length() >= maxLength) return false;
        setValue(value + c);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Backspace is the only key handled here; the host also takes Delete, the arrows, Home,
        // End and the Ctrl shortcuts for select, copy, cut and paste.
        if (!active || !isFocused() || keyCode != GLFW.GLFW_KEY_BACKSPACE) return false;
        if (!value.isEmpty()) setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) { setFocused(true); }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) { output.add(NarratedElementType.TITLE, getMessage()); }
}
