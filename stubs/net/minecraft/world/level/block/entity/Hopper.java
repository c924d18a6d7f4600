/*
 * Stand-in for the host's net.minecraft.world.level.block.entity.Hopper: a block entity that moves items, named by
 * the mod only to tell hoppers apart.
 */
package net.minecraft.world.level.block.entity;

public interface Hopper {
}
