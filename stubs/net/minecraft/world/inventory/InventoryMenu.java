/*
 * Stand-in for the host's net.minecraft.world.inventory.InventoryMenu: only the members the mod calls.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        for (int i = 0; i < inventory.getContainerSize(); i++) addSlot(new Slot(inventory, i, 0, 0));
    }
}
