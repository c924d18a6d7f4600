/*
 * Stand-in for the host's net.minecraft.client.renderer.entity.layers.SlimeOuterLayer: only the members the mod calls.
 */
package net.minecraft.client.renderer.entity.layers;

public class SlimeOuterLayer {
}
