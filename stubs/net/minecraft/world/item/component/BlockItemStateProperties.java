/*
 * Stand-in for the host's net.minecraft.world.item.component.BlockItemStateProperties: only the members the mod calls.
 */
package net.minecraft.world.item.component;

public class BlockItemStateProperties {
}
