/*
 * Stand-in for the host's net.minecraft.world.inventory.ChestMenu: only the members the mod calls.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    public ChestMenu(MenuType<?> type, int containerId, Inventory playerInventory, Container container, int rows) {
        super(type, containerId);
        this.container = container;
        this.containerRows = rows;
        for (int i = 0; i < rows * 9; i++) addSlot(new Slot(container, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        for (int i = 0; i < 36; i++) addSlot(new Slot(playerInventory, i, 0, 0));
    }
    public int getRowCount() { return containerRows; }
    /** Open while its container says the player is still near enough. */
    @Override public boolean stillValid(Player player) { return container.stillValid(player); }
}
