/*
 * Stand-in for the host's net.minecraft.client.renderer.GameRenderer: only the members the mod calls.
 */
package net.minecraft.client.renderer;

public class GameRenderer {
}
