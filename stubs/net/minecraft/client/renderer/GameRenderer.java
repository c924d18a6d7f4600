/*
 * Stand-in for the host's net.minecraft.client.renderer.GameRenderer: only the members the mod calls.
 */
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private final Camera mainCamera = new Camera();

    public static ShaderInstance getPositionColorShader() { return POSITION_COLOR; }

    public Camera getMainCamera() { return mainCamera; }
}
