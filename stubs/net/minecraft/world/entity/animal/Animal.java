/*
 * Stand-in for the host's net.minecraft.world.entity.animal.Animal: only the members the mod calls.
 */
package net.minecraft.world.entity.animal;

public class Animal {
}
