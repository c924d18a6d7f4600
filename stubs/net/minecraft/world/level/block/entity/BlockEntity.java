/*
 * Stand-in for the host's net.minecraft.world.level.block.entity.BlockEntity: only the members the mod calls.
 */
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
