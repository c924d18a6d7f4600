/*
 * Stand-in for the host's net.minecraft.world.inventory.Slot: only the members the mod calls.
 */
package net.minecraft.world.inventory;

public class Slot {
}
