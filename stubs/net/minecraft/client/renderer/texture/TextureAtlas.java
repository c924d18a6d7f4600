/*
 * Stand-in for the host's net.minecraft.client.renderer.texture.TextureAtlas: only the members the mod calls.
 */
package net.minecraft.client.renderer.texture;

public class TextureAtlas {
}
