/*
 * Stand-in for the host's net.minecraft.world.entity.EntityType: only the members the mod calls.
 */
package net.minecraft.world.entity;

public class EntityType {
}
