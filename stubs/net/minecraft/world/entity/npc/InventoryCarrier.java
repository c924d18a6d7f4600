/*
 * Stand-in for the host's net.minecraft.world.entity.npc.InventoryCarrier: only the members the mod calls.
 */
package net.minecraft.world.entity.npc;

import net.minecraft.world.SimpleContainer;

public interface InventoryCarrier {
    SimpleContainer getInventory();
}
