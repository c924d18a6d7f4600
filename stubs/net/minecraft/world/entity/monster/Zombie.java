/*
 * Stand-in for the host's net.minecraft.world.entity.monster.Zombie: only the members the mod calls.
 */
package net.minecraft.world.entity.monster;

public class Zombie {
}
