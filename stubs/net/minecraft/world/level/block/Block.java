/*
 * Stand-in for the host's net.minecraft.world.level.block.Block: only the members the mod calls.
 */
package net.minecraft.world.level.block;

public class Block {
}
