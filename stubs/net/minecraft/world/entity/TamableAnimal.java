/*
 * Stand-in for the host's net.minecraft.world.entity.TamableAnimal: only the members the mod calls.
 */
package net.minecraft.world.entity;

public class TamableAnimal {
}
