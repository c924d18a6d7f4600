/*
 * Stand-in for the host's net.minecraft.world.level.block.entity.BlockEntityType: only the members the mod calls.
 */
package net.minecraft.world.level.block.entity;

public class BlockEntityType {
}
