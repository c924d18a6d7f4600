/*
 * Stand-in for the host's net.minecraft.world.entity.Entity: only the members the mod calls.
 */
package net.minecraft.world.entity;

public class Entity {
}
