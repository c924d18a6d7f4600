/*
 * Stand-in for the host's net.minecraft.client.renderer.entity.layers.ItemInHandLayer: only the members the mod calls.
 */
package net.minecraft.client.renderer.entity.layers;

public class ItemInHandLayer {
}
