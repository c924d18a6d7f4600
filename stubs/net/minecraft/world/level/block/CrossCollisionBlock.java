/*
 * Stand-in for the host's net.minecraft.world.level.block.CrossCollisionBlock: only the members the mod calls.
 */
package net.minecraft.world.level.block;

public class CrossCollisionBlock {
}
