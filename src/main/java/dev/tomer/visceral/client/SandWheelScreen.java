/*
 * A non-pausing screen that draws the sand weapon entries around the screen centre. Each frame it
 * recomputes the pointed entry from the mouse offset. The pick is sent as a SandKitPacket choice
 * and the screen closes when the power key is released, which is seen either by polling in tick or
 * through keyReleased, or on any mouse click.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.tomer.visceral.chem.SandKitRules;
import dev.tomer.visceral.net.SandKitPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** The weapon wheel: hold the power key, point at an entry, release to pick it;
    a click picks too. */
final class SandWheelScreen extends Screen {
    private static final String[] NAMES = {
            "visceral.sand.wheel.hammer", "visceral.sand.wheel.spear", "visceral.sand.wheel.whip",
            "visceral.sand.wheel.morph", "visceral.sand.wheel.block"
    };
    /**
     * -1 means no entry is pointed at, so take sends nothing.
     */
    private int pick = -1;

    SandWheelScreen() {
        super(Component.translatable("visceral.sand.wheel"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;               // the world runs under the open wheel
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        int cx = width / 2, cy = height / 2;
        // The pick follows the mouse's offset from the centre, recomputed every frame.
        pick = SandKitRules.wheelPick(mouseX - cx, mouseY - cy);
        int r = 84;
        g.fill(cx - 3, cy - 3, cx + 3, cy + 3, 0xA0E8D2A0);
        for (int n = 0; n < SandKitRules.WHEEL.length; n++) {
            // The pick is compared with the entry value k, not its position n, and k also chooses
            // the label.
            int k = SandKitRules.WHEEL[n];
            double[] at = SandKitRules.wheelSpot(n);
            // wheelSpot gives a position that is scaled by an 84-pixel radius.
            int x = cx + (int) Math.round(at[0] * r), y = cy + (int) Math.round(at[1] * r);
            boolean on = k == pick;
            int w = 36, h = 11;
            g.fill(x - w, y - h, x + w, y + h, on ? 0xD0C8A060 : 0x90302818);
            g.renderOutline(x - w, y - h, w * 2, h * 2, on ? 0xFFFFF0C0 : 0xFF8C7650);
            g.drawCenteredString(font, Component.translatable(NAMES[k]), x, y - 4,
                    on ? 0xFFFFFFFF : 0xFFE8D8B0);
        }
        super.render(g, mouseX, mouseY, partial);
    }

    @Override
    public void tick() {
        // Picks once the power key is no longer held, read straight from the window.
        Minecraft mc = Minecraft.getInstance();
        long window = mc.getWindow().getWindow();
        InputConstants.Key key = BodyKeys.HERO_POWER.getKey();
        // Mouse bindings are read through GLFW and keyboard bindings through InputConstants, so a
        // release of either kind closes the wheel.
        boolean down = key.getType() == InputConstants.Type.MOUSE
                ? GLFW.glfwGetMouseButton(window, key.getValue()) == GLFW.GLFW_PRESS
                : InputConstants.isKeyDown(window, key.getValue());
        if (!down) take();
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Any mouse button picks whatever lies under the click.
        pick = SandKitRules.wheelPick(x - width / 2.0, y - height / 2.0);
        take();
        return true;
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        if (BodyKeys.HERO_POWER.matches(keyCode, scanCode)) {
            take();
            return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    private void take() {
        // Resetting pick means a second call sends nothing; the screen closes even when nothing
        // was picked.
        if (pick >= 0) ClientNet.send(SandKitPacket.choose((byte) pick));
        pick = -1;
        onClose();
    }
}
