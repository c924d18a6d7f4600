/*
 * Stand-in for the host's net.minecraft.world.entity.animal.horse.Horse: only the members the mod calls.
 */
package net.minecraft.world.entity.animal.horse;

public class Horse {
}
