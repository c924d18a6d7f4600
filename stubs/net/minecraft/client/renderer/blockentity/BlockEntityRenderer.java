/*
 * Stand-in for the host's net.minecraft.client.renderer.blockentity.BlockEntityRenderer: only the members the mod calls.
 */
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRenderer {
}
