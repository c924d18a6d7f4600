/*
 * Stand-in for the host's net.minecraft.client.renderer.block.model.BakedQuad: only the members the mod calls.
 */
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
}
