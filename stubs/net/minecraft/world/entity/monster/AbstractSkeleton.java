/*
 * Stand-in for the host's net.minecraft.world.entity.monster.AbstractSkeleton: only the members the mod calls.
 */
package net.minecraft.world.entity.monster;

public class AbstractSkeleton {
}
