/*
 * Stand-in for the host's net.minecraft.world.entity.npc.InventoryCarrier: only the members the mod calls.
 */
package net.minecraft.world.entity.npc;

public class InventoryCarrier {
}
