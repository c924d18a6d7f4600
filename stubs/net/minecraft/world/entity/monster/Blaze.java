/*
 * Stand-in for the host's net.minecraft.world.entity.monster.Blaze: only the members the mod calls.
 */
package net.minecraft.world.entity.monster;

public class Blaze {
}
