/*
 * Stand-in for the host's net.minecraft.world.level.block.FenceGateBlock: only the members the mod calls.
 */
package net.minecraft.world.level.block;

public class FenceGateBlock {
}
