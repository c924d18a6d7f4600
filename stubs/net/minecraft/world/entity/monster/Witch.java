/*
 * Stand-in for the host's net.minecraft.world.entity.monster.Witch: only the members the mod calls.
 */
package net.minecraft.world.entity.monster;

public class Witch {
}
