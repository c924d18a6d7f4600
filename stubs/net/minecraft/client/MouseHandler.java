/*
 * Stand-in for the host's net.minecraft.client.MouseHandler, the game's input path for the mouse's
 * buttons: only the members the stand-ins and the tests use. The game has GLFW call onPress for each
 * press and release; the stand-in client opens no window, so whoever plays the mouse calls it.
 */
package net.minecraft.client;

import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import org.lwjgl.glfw.GLFW;

public class MouseHandler {
    /** The buttons held now, one bit each; the stand-in GLFW answers glfwGetMouseButton from it. */
    private int held;

    /**
     * A button pressed or released: its state is recorded, Forge's InputEvent.MouseButton.Pre is
     * posted, and unless that is canceled the mappings bound to it go down (a press counts one click) or up.
     */
    public void onPress(long window, int button, int action, int modifiers) {
        boolean down = action == GLFW.GLFW_PRESS;
        held = down ? held | 1 << button : held & ~(1 << button);
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action, modifiers))) return;
        for (KeyMapping mapping : KeyMapping.ALL) if (mapping.matchesMouse(button)) mapping.setDown(down);
    }

    /** Whether the mouse holds this button now. */
    public boolean isHeld(int button) { return (held & 1 << button) != 0; }
}
