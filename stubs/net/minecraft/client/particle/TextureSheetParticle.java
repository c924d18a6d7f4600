/*
 * Stand-in for the host's net.minecraft.client.particle.TextureSheetParticle: only the members the mod calls.
 */
package net.minecraft.client.particle;

public class TextureSheetParticle {
}
