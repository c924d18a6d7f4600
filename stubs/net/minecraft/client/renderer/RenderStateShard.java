/*
 * Stand-in for the host's net.minecraft.client.renderer.RenderStateShard: only the members the mod calls.
 */
package net.minecraft.client.renderer;

public class RenderStateShard {
}
