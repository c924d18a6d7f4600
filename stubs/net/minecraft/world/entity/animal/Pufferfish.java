/*
 * Stand-in for the host's net.minecraft.world.entity.animal.Pufferfish: only the members the mod calls.
 */
package net.minecraft.world.entity.animal;

public class Pufferfish {
}
