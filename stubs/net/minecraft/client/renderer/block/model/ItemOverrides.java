/*
 * Stand-in for the host's net.minecraft.client.renderer.block.model.ItemOverrides: only the members the mod calls.
 */
package net.minecraft.client.renderer.block.model;

public class ItemOverrides {
}
