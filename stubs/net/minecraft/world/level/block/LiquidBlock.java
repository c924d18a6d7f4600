/*
 * Stand-in for the host's net.minecraft.world.level.block.LiquidBlock: only the members the mod calls.
 */
package net.minecraft.world.level.block;

public class LiquidBlock {
}
