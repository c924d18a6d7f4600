/*
 * Stand-in for LWJGL's org.lwjgl.glfw.GLFW, the game's window and input device: only the members the
 * mod, the stand-ins and the tests use. The stand-in client opens no window, so a mouse button is
 * pressed while the game's MouseHandler holds it, as its onPress recorded.
 */
package org.lwjgl.glfw;

import net.minecraft.client.Minecraft;

public final class GLFW {
    public static final int GLFW_RELEASE = 0;
    public static final int GLFW_PRESS = 1;
    public static final int GLFW_MOUSE_BUTTON_LEFT = 0;
    public static final int GLFW_KEY_SPACE = 32;
    public static final int GLFW_KEY_H = 72;
    public static final int GLFW_KEY_K = 75;
    public static final int GLFW_KEY_ESCAPE = 256;
    public static final int GLFW_KEY_ENTER = 257;
    public static final int GLFW_KEY_BACKSPACE = 259;
    public static final int GLFW_KEY_RIGHT = 262;
    public static final int GLFW_KEY_LEFT = 263;
    public static final int GLFW_KEY_KP_ENTER = 335;

    private GLFW() {}

    /** GLFW_PRESS while the mouse holds this button, else GLFW_RELEASE. */
    public static int glfwGetMouseButton(long window, int button) {
        return Minecraft.getInstance().mouseHandler.isHeld(button) ? GLFW_PRESS : GLFW_RELEASE;
    }
}
