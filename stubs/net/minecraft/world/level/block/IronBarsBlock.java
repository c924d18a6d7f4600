/*
 * Stand-in for the host's net.minecraft.world.level.block.IronBarsBlock: only the members the mod calls.
 */
package net.minecraft.world.level.block;

public class IronBarsBlock {
}
