/*
 * Stand-in for the host's net.minecraft.client.renderer.entity.layers.RenderLayer: only the members the mod calls.
 */
package net.minecraft.client.renderer.entity.layers;

public class RenderLayer {
}
