/*
 * Stand-in for LWJGL's org.lwjgl.glfw.GLFW, the game's window and input device: only the members the
 * mod, the stand-ins and the tests use. The stand-in client opens no window, so a button is pressed
 * while a key mapping bound to it is down, as InputConstants.isKeyDown answers for the keyboard.
 */
package org.lwjgl.glfw;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;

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

    /** GLFW_PRESS while a mapping bound to this mouse button is down, else GLFW_RELEASE. */
    public static int glfwGetMouseButton(long window, int button) {
        return KeyMapping.ALL.stream().anyMatch(m -> m.isDown() && m.getKey() == InputConstants.Type.MOUSE.getOrCreate(button))
                ? GLFW_PRESS : GLFW_RELEASE;
    }
}
