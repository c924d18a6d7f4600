/*
 * Stand-in for the host's net.minecraft.client.renderer.texture.AbstractTexture: only the members the mod calls.
 */
package net.minecraft.client.renderer.texture;

public class AbstractTexture {
}
