/*
 * Stand-in for the host's net.minecraft.client.renderer.RenderType: only the members the mod calls.
 */
package net.minecraft.client.renderer;

public class RenderType {
}
