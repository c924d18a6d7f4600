/*
 * Stand-in for the host's net.minecraft.world.entity.animal.FlyingAnimal: only the members the mod calls.
 */
package net.minecraft.world.entity.animal;

public interface FlyingAnimal {
}
