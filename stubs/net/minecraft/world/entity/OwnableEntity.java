/*
 * Stand-in for the host's net.minecraft.world.entity.OwnableEntity: only the members the mod calls.
 */
package net.minecraft.world.entity;

public interface OwnableEntity {
}
