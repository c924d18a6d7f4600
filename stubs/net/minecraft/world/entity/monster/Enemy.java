/*
 * Stand-in for the host's net.minecraft.world.entity.monster.Enemy: only the members the mod calls.
 */
package net.minecraft.world.entity.monster;

public interface Enemy {
}
