/*
 * Stand-in for the host's net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider: only the members the mod calls.
 */
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRendererProvider {
}
