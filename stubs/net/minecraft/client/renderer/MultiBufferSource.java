/*
 * Stand-in for the host's net.minecraft.client.renderer.MultiBufferSource: only the members the mod calls.
 */
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
