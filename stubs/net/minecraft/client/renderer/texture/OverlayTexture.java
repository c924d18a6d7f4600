/*
 * Stand-in for the host's net.minecraft.client.renderer.texture.OverlayTexture: only the members the mod calls.
 */
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
}
