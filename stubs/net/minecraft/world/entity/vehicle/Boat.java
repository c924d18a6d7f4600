/*
 * Stand-in for the host's net.minecraft.world.entity.vehicle.Boat: only the members the mod calls.
 */
package net.minecraft.world.entity.vehicle;

public class Boat {
}
