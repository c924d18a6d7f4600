/*
 * Stand-in for the host's net.minecraft.world.entity.animal.AbstractFish: only the members the mod calls.
 */
package net.minecraft.world.entity.animal;

public class AbstractFish {
}
