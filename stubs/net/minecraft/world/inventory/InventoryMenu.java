/*
 * Stand-in for the host's net.minecraft.world.inventory.InventoryMenu: only the members the mod calls.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        for (int i = 0; i < inventory.getContainerSize(); i++) addSlot(new Slot(inventory, i, 0, 0));
    }
    /** The player's own inventory is always in reach. */
    @Override public boolean stillValid(Player player) { return true; }
}
