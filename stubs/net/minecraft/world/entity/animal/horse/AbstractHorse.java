/*
 * Stand-in for the host's net.minecraft.world.entity.animal.horse.AbstractHorse: only the members the mod calls.
 */
package net.minecraft.world.entity.animal.horse;

public class AbstractHorse {
}
